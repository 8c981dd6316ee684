/*
 * Stores one segment of up to 256 64-bit words as a sorted list of set-bit positions. The layout
 * is a 2-byte header at offset, then one 2-byte position per set bit, where a position is the word
 * index times 64 plus the bit. update appends positions in strictly ascending word order, and only
 * force writes the header, so callers make their update calls and then call force. get finds the
 * first position at or above the requested word's start with a binary search that remembers its
 * last bracket, so nearby lookups can skip the search. The companion rewrites a min-array or
 * min-bitmap segment in place into this layout when its set bits are few enough that the position
 * list takes fewer bytes.
 */
package kd.bos.olapServer.memoryMappedFiles.minBitmaps

import java.util.concurrent.atomic.AtomicReference

import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBuffer

/**
 * _arrayCount is the number of stored positions; it grows with each appended bit and is never read
 * back from the header.
 */
class RoaringArraySegment(private val _buffer: IByteBuffer, private val offset: Long, private var _arrayCount: Int) : IMinBitmapSegment {

    private val _indexOffset = offset + 1 + 1 // skip the 2-byte array count header

    /**
     * Lazily derives the word index of the largest stored position, which is the last one since
     * positions ascend; it stays -1 while nothing is stored, e.g. last position 195 gives 195 shr
     * 6 = 3.
     */
    private fun getLastLongIndex(): Int {
        if (_lastLongIndex < 0 && _arrayCount > 0) {
            _lastLongIndex = getBitIndex(_arrayCount - 1) shr 6
        }
        return _lastLongIndex
    }

    private var _lastLongIndex = -1

    override fun get(index: Int): Long  {
        require(index in 0..255)

        // Words past the last stored position hold no bits, so they return 0 without searching.
        if (_arrayCount <= 0 || index > getLastLongIndex()) {
            return 0
        }
        var result = 0L

        val startBitIndex = index shl 6
        val endBitIndex = startBitIndex + 64

        var realIndex: Int

        // Reuses the previous search's bracket: a start inside [_cachedRangeMin, _cachedRangeMax)
        // has the same insertion point, a start equal to _cachedRangeMax is the exact hit at
        // _cachedRangeInnerIndex, and otherwise only the positions above or below that index are
        // searched.
        if (_cachedRangeMin < 0) {
            realIndex = binarySearch(0, _arrayCount - 1, startBitIndex)
        } else if (startBitIndex >= _cachedRangeMin) {
            if (startBitIndex < _cachedRangeMax) {
                realIndex = -(_cachedRangeInnerIndex + 1)
            } else if (startBitIndex == _cachedRangeMax) {
                realIndex = _cachedRangeInnerIndex
            } else {
                realIndex = binarySearch(_cachedRangeInnerIndex + 1, _arrayCount - 1, startBitIndex)
            }
        } else {
            realIndex = binarySearch(0, _cachedRangeInnerIndex - 1, startBitIndex)
        }

        // A negative result encodes the insertion point, the first position above startBitIndex.
        if (realIndex < 0) {
            realIndex = -realIndex - 1
        }

        // Scans from the first position at or after the word start, and only positions below
        // endBitIndex set bits, e.g. start 192 and position 195 set bit 3.
        while (realIndex < _arrayCount) {
            val bitIndex = getBitIndex(realIndex++)
            if (bitIndex < endBitIndex) {
                result = result or (1L shl (bitIndex - startBitIndex))
            }
        }

        return result;
    }

    /**
     * Appends value's set bits as positions for word index, which must exceed the last stored word
     * or NotSupportedException is thrown, keeping positions ascending; e.g. update(3, 0b1010)
     * writes 193 then 195 and adds 2 to the count.
     */
    override fun update(index: Int, value: Long): IMinBitmapSegment {
        require(index in 0..255)
        require(value != 0L)

        val lastLong = getLastLongIndex()
        if (lastLong >= index) {
            throw NotSupportedException()
        }

        var stored = value
        var realIndex = 0

        // New positions go right after the existing ones, and the header stays stale until force.
        var actualOffset = _indexOffset + (_arrayCount shl 1)

        while (stored != 0L) {
            var bit = java.lang.Long.numberOfTrailingZeros(stored)
            _buffer.putShort(actualOffset, ((index shl 6) + realIndex + bit).toShort())
            _arrayCount++
            actualOffset += 2
            // Shifting twice instead of by bit + 1 matters when bit is 63, because a single shift
            // by 64 is masked to 0 and would leave stored unchanged forever.
            stored = stored ushr bit ushr 1
            realIndex += bit + 1
        }

        _lastLongIndex = index

        return this
    }

    override fun force() {
        // Writes the count minus one into the header, so 256 positions are stored as 255; an empty
        // segment is rejected.
        require(_arrayCount in 1..256)

        _buffer.putShort(offset, (_arrayCount - 1).toShort())
    }

    override fun fillSegmentEntry(entry: MinBitmapSegmentEntry) {
        throw NotSupportedException()
    }

    /**
     * The next segment starts right after the last position, at offset + 2 + 2 * count.
     */
    override fun getNextSegmentOffset(): Long {
            return _indexOffset + (_arrayCount shl 1)
        }

    private fun getBitIndex(index: Int): Int {
        return _buffer.getShort(_indexOffset + (index shl 1)).toInt()
    }

    private var _cachedRangeMin = -1
    private var _cachedRangeMax = -1
    private var _cachedRangeInnerIndex = -1

    /**
     * Searches positions startIndex..endIndex, halving while more than 32 remain and then scanning
     * linearly, and returns the index on a match or -(insertion point + 1). It also records get's
     * bracket: _cachedRangeMin is value, _cachedRangeMax is the first stored position at or above
     * it (Int.MAX_VALUE past the end), and _cachedRangeInnerIndex is that position's index.
     */
    private fun binarySearch(startIndex: Int, endIndex: Int, value: Int): Int {
        var lowBound = startIndex
        var upBound = endIndex

        _cachedRangeMin = value

        while (lowBound + 32 <= upBound) {
            val middle = (lowBound + upBound) ushr 1
            val middleValue = getBitIndex(middle)

            if (middleValue < value) {
                lowBound = middle + 1
            } else if (middleValue <= value) {
                _cachedRangeMax = _cachedRangeMin
                _cachedRangeInnerIndex = middle
                return middle
            } else {
                upBound = middle - 1
            }
        }

        var index = lowBound
        while (index <= upBound) {
            val currentValue = getBitIndex(index)
            if (currentValue < value) {
                ++index
            } else {
                _cachedRangeMax = currentValue;
                if (currentValue == value) {
                    _cachedRangeInnerIndex = index
                    return index
                }
                break
            }
        }
        // The scan ran off the searched range, so the bound comes from the next stored position,
        // if there is one.
        if (index > upBound) {
            _cachedRangeMax = if (index < _arrayCount) getBitIndex(index) else Int.MAX_VALUE
        }
        _cachedRangeInnerIndex = index

        return -(index + 1)
    }

    companion object {

        // Single-slot caches of scratch arrays reused between conversions
       private val longArrayRef = AtomicReference<LongArray>()
       private val byteArrayRef = AtomicReference<ByteArray>()

        /**
         * Takes the array out of the slot so no other caller gets it at the same time, and
         * allocates a fresh 256-element array when the slot is empty.
         */
        private fun getLongArrayCache(): LongArray  {
            var result = longArrayRef.getAndSet(null)
            if (result == null) {
                result = LongArray(256)
            }
            return result
        }

        /**
         * Puts the array back only if the slot is still empty; otherwise it is dropped.
         */
        private fun releaseLongArrayCache(array: LongArray) {
            longArrayRef.compareAndSet(null, array)
        }


        private fun getByteArrayCache(): ByteArray {
            var result = byteArrayRef.getAndSet(null)
            if (result == null) {
                result = ByteArray(256)
            }
            return result
        }

        private fun releaseByteArrayCache(array: ByteArray) {
            byteArrayRef.compareAndSet(null, array)
        }

        /**
         * Rewrites a min-array segment at entry.position when its total set bits are at most 256
         * and 2 + 2 * bits is fewer bytes than its current 1 + 9 * count, and returns null
         * otherwise; e.g. 2 entries take 19 bytes, so 8 bits (18 bytes) convert and 9 bits (20
         * bytes) do not.
         */
        fun trySwitchRoaringArrayFromMinArray(buffer: IByteBuffer, entry: MinBitmapSegmentEntry): RoaringArraySegment? {
            var ret: RoaringArraySegment? = null
            val offset = entry.position
            val arrayCount = buffer.getByte(offset)

            var currentBitCount = 0

            val minArraySpace = 1 + arrayCount * 9
            // The bit total only grows, so the loop returns as soon as either limit is passed.
            for (i in 0 until arrayCount) {
                val value = buffer.getLong(offset + 2 + i * 9)
                currentBitCount += java.lang.Long.bitCount(value)
                if (currentBitCount > 256 || minArraySpace <= 2 + (currentBitCount shl 1)) {
                    return ret;
                }
            }

            if (currentBitCount <= 256 && minArraySpace > 2 + (currentBitCount shl 1)) {
                // Every entry is copied out first because the new layout is written over the same
                // bytes from offset.
                val indexes = getByteArrayCache()
                val values = getLongArrayCache()
                for (i in 0 until arrayCount) {
                    indexes[i] = buffer.getByte(offset + 1 + i * 9)
                    values[i] = buffer.getLong(offset + 2 + i * 9)
                }
                ret = RoaringArraySegment(buffer, offset, 0)

                for (i in 0 until arrayCount) {
                    // The index byte is read as unsigned, and update throws if indexes are not
                    // strictly ascending or a value is zero.
                    ret.update(indexes[i].toInt() and 0xFF, values[i])
                }
                ret.force()

                releaseByteArrayCache(indexes)
                releaseLongArrayCache(values)
            }

            return ret;
        }

        /**
         * Does the same conversion for a bitmap of validCount words at entry.position whose first
         * word has index frontEmptyCount; e.g. 4 words take 32 bytes, so up to 14 bits (30 bytes)
         * convert. On success entry.isBitmap is cleared.
         */
        fun trySwitchRoaringArrayFromMinBitmap(buffer: IByteBuffer, entry: MinBitmapSegmentEntry): RoaringArraySegment? {
            var ret: RoaringArraySegment? = null
            val offset = entry.position
            val validCount = entry.validCount

            var currentBitCount = 0

            val minBitmapSpace = validCount shl 3
            for (i in 0 until validCount) {
                val value = buffer.getLong(offset + i * 8)
                currentBitCount += java.lang.Long.bitCount(value)
                if (currentBitCount > 256 || minBitmapSpace <= 2 + (currentBitCount shl 1)) {
                    return ret;
                }
            }

            if (currentBitCount <= 256 && minBitmapSpace > 2 + (currentBitCount shl 1)) {
                val values = getLongArrayCache()
                for (i in 0 until validCount) {
                    values[i] = buffer.getLong(offset + i * 8)
                }
                ret = RoaringArraySegment(buffer, offset, 0)
                val frontEmptyCount = entry.frontEmptyCount

                for (i in 0 until validCount) {
                    // Zero words are skipped because update rejects them.
                    if (values[i] == 0L) {
                        continue
                    }
                    ret.update(frontEmptyCount + i, values[i])
                }
                ret.force()

                releaseLongArrayCache(values)
                entry.isBitmap = false
            }

            return ret;
        }
    }
}
