/*
 * Adds methods to append words and to update the last word and its used-bit count.
 */
package kd.bos.olapServer.collections

interface IMutableBitmap : IImmutableBitmapWithCount {
    fun add(value: Long): Int
    fun updateLastValue(lastValue: Long)
    fun updateBitRemCount(bitRemCount: Int)
}
