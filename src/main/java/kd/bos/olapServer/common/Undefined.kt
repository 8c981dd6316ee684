package kd.bos.olapServer.common

/**
 * Marks a value that is not given, as distinct from null. Compare by identity.
 */
val undefined: Any = object {
    override fun toString(): String = "undefined"
}
