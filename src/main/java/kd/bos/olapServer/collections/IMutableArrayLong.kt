/*
 * A long array that can be written, grown, flushed to storage and closed.
 */
package kd.bos.olapServer.collections

interface IMutableArrayLong {
    operator fun get(index: Int): Long

    operator fun set(index: Int, value: Long)

    val length: Int

    /**
     * Grows to newSize; never shrinks.
     */
    fun resize(newSize: Int)

    fun force()

    fun close()
}
