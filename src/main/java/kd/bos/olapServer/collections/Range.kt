package kd.bos.olapServer.collections

/**
 * count items from index; packed into a Long as index in the high and count in the low 32 bits.
 */
data class Range(val index: Int, val count: Int) {
    fun toInt64(): Long = (index.toLong() shl 32) or (count.toLong() and 0xFFFF_FFFFL)

    companion object {
        val empty = Range(0, 0)

        fun parseFromInt64(value: Long): Range = Range((value ushr 32).toInt(), value.toInt())
    }
}
