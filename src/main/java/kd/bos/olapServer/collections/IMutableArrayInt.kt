/*
 * An int array that can be written, grown, filled, flushed to storage and closed.
 */
package kd.bos.olapServer.collections

interface IMutableArrayInt : IImmutableArrayInt {
    operator fun set(index: Int, value: Int)

    /**
     * Grows to newSize; never shrinks.
     */
    fun resize(newSize: Int)

    fun fill(value: Int)

    fun force()

    fun close()
}
