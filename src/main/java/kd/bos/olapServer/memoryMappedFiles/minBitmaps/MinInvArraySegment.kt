/*
 * Stores a 256-word bitmap segment that is mostly all-ones words as an inverted array: each word
 * is inverted before it is written to a MinArraySegment and inverted again when read. The
 * companion counts the all-ones words, decides whether this layout is smaller than the plain
 * bitmap, and if so rewrites the segment in place and marks its entry as no longer a bitmap.
 */
package kd.bos.olapServer.memoryMappedFiles.minBitmaps

import java.util.concurrent.atomic.AtomicReference

import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBuffer

class MinInvArraySegment(
        buffer: IByteBuffer,
        offset: Long, arrayCount: Int) : IMinBitmapSegment {

    private val _realSegment = MinArraySegment(buffer, offset, arrayCount)

    /**
     * 0-127
     */
    val arrayCount: Int get() = _realSegment.arrayCount

    override fun update(index: Int, value: Long): IMinBitmapSegment {
        // An all-ones word inverts to 0 and is never passed to the array segment.
        if (value != -1L) {
            _realSegment.update(index, value.inv())
        }
        return this
    }

    override fun get(index: Int): Long {
        return _realSegment.get(index).inv()
    }

    override fun force() {
        throw NotSupportedException()
    }

    override fun fillSegmentEntry(entry: MinBitmapSegmentEntry) {
        throw NotSupportedException()
    }

    override fun getNextSegmentOffset(): Long {
        return _realSegment.getNextSegmentOffset()
    }

    companion object {

        /**
         * Single-slot cache of a 256-long scratch array; getAndSet(null) gives it to one caller at
         * a time, and an array released while the slot is full is dropped.
         */
        private val longArrayRef = AtomicReference<LongArray?>()

        private fun getLongArrayCache(): LongArray {
            return longArrayRef.getAndSet(null) ?: LongArray(256)
        }

        private fun releaseLongArrayCache(longArray: LongArray) {
            longArrayRef.compareAndSet(null, longArray)
        }

        /**
         * @return null if [MinInvArraySegment] be unnecessary.
         */
        fun trySwitchInvArraySegment(buffer: IByteBuffer, entry: MinBitmapSegmentEntry): MinInvArraySegment? {
            val negativeOneCount = getNegativeOneCount(buffer, entry.position, entry.validCount)
            val bitmapSize = entry.validCount * 8
            // The bitmap takes 8 bytes per valid word; the array is sized at 9 bytes per word that
            // is not all ones, plus one. Example: 256 valid words with 200 all ones give 56
            // entries and 505 bytes against 2048, so the segment switches; with 100 all ones, 156
            // entries exceed 127 and null is returned.
            val invArraySize = ((256 - negativeOneCount) * 9) + 1
            val invArrayCount = 256 - negativeOneCount
            if (0 <= invArrayCount && invArrayCount <= 127 && bitmapSize > invArraySize) {
                return switchMinInvArraySegment(buffer, entry)
            }
            return null
        }

        private fun switchMinInvArraySegment(buffer: IByteBuffer, entry: MinBitmapSegmentEntry): MinInvArraySegment {
            val validCount = entry.validCount
            val position = entry.position
            val frontEmptyCount = entry.frontEmptyCount
            // The segment is rewritten in place, so the original longs are copied first; there is no force here.
            val invArraySegment = MinInvArraySegment(buffer, position, 0)
            // Valid words are copied out first because the array segment is written over the same
            // bytes, starting at position.
            val arrayLong = getLongArrayCache()
            for (index in 0 until validCount) {
                arrayLong[index] = buffer.getLong(position + (index * 8))
            }
            // All 256 slots are written in order: the empty front and tail slots as 0, with the
            // copied words between them.
            for (index in 0 until frontEmptyCount) {
                invArraySegment.update(index, 0)
            }
            for (index in 0 until validCount) {
                invArraySegment.update(index + frontEmptyCount, arrayLong[index])
            }
            releaseLongArrayCache(arrayLong)
            for (index in (frontEmptyCount + validCount) until 256) {
                invArraySegment.update(index, 0)
            }

            // clear the rest of the original bitmap data.
            val start = invArraySegment.getNextSegmentOffset()
            val end = position + (validCount * 8)
            // Only the bytes between the end of the new array data and the end of the old bitmap
            // are zeroed; nothing is cleared when the array reaches past them.
            if (start <= end) {
                buffer.clearData(start, end - start)
            }

            entry.isBitmap = false
            val arrayCount = invArraySegment.arrayCount
            require(0 <= arrayCount && arrayCount <= 127)
            // The header byte holds the array count in its low 7 bits with the high bit set, which
            // is why the count must stay within 0 to 127.
            buffer.putByte(position, (arrayCount or 0x80).toByte())
            return invArraySegment
        }

        private fun getNegativeOneCount(buffer: IByteBuffer, position: Long, validCount: Int): Int {
            var negativeOneCount = 0
            var index = position
            val endIndex = index + validCount * 8
            while (index < endIndex) {
                val v = buffer.getLong(index)
                if (v == -1L) {
                    negativeOneCount++
                }
                index += 8
            }
            return negativeOneCount
        }
    }
}
