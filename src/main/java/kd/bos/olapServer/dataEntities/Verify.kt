package kd.bos.olapServer.dataEntities

/**
 * Checks keys before they are written: every dimension must hold a member position, so none may be
 * negative.
 */
fun verify(keys: IDimensionKeys) {
    for (i in 0 until keys.count) {
        val position = keys[i]
        require(position >= 0) { "$keys: dimension $i has no member (position $position)." }
    }
}
