/*
 * Reads 64-bit words of one member's bitmap, which is stored as segments of 256 words each. get
 * splits the word index into a segment number and an offset, then fills that segment's entry from
 * the index facade. It answers 0 for offsets outside the entry's valid range, and otherwise reads
 * the word from a segment built over the main or last data buffer. The last entry and last segment
 * are each cached by segment number in a single slot, and clearCache empties both.
 */
package kd.bos.olapServer.memoryMappedFiles.minBitmapsV3

import java.io.Closeable

import kd.bos.olapServer.collections.IImmutableBitmap
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBuffer
import kd.bos.olapServer.memoryMappedFiles.minBitmaps.IMinBitmapSegment
import kd.bos.olapServer.memoryMappedFiles.minBitmaps.MinArraySegment
import kd.bos.olapServer.memoryMappedFiles.minBitmaps.MinBitmapSegment
import kd.bos.olapServer.memoryMappedFiles.minBitmaps.MinBitmapSegmentEntry

open class AbstractMinImmutableBitmap<TFacade: MinImmutableListSegmentFacade>
    (protected val memberId: Int, protected val data: MinBitmapData, protected val indexes: TFacade) : IImmutableBitmap, Closeable {
    /**
     * Opened for this member at construction, and released by close.
     */
    protected var _lastDataBuffer: IByteBuffer = data.getLastDataBuffer(memberId)

    init {
        require(memberId >= 0)
    }

    private var _lastGetSegment: IMinBitmapSegment? = null
    private var _lastGetSegmentIndex = -1
    private var _lastGetSegmentEntryIndex = -1
    /**
     * A single reused entry object: each fill overwrites it, so any reference to it changes when
     * another segment is looked up.
     */
    private val _lastGetSegmentEntry = MinBitmapSegmentEntry(-1, false, 0, 0)

    override operator fun get(index: Int): Long {
        val segmentIndex = index / 256

        val entry = getSegmentEntry(segmentIndex)
        val modIndex = index % 256

        // e.g. frontEmptyCount 10 and validCount 5 cover offsets 10..14, so offset 20 returns 0
        // without building a segment.
        if (modIndex < entry.frontEmptyCount || modIndex >= entry.frontEmptyCount + entry.validCount) {
            return 0
        }

        val segment = getSegment(segmentIndex)
        return segment[modIndex]
    }

    override fun close() {
        _lastDataBuffer.close()
        data.close()
        indexes.close()
    }

    protected open fun getSegment(segmentIndex: Int): IMinBitmapSegment {
        var segment = _lastGetSegment

        if (_lastGetSegmentIndex == segmentIndex && segment != null) {
            return segment
        }

        val entry = getSegmentEntry(segmentIndex)
        segment = buildSegment(entry)
        _lastGetSegmentIndex = segmentIndex
        _lastGetSegment = segment
        return segment
    }

    protected open fun getSegmentEntry(segmentIndex: Int): MinBitmapSegmentEntry {
        val entry = _lastGetSegmentEntry

        if (_lastGetSegmentEntryIndex != segmentIndex) {
            indexes.fillSegmentEntry(segmentIndex, entry)
            _lastGetSegmentEntryIndex = segmentIndex
        }
        return entry
    }

    protected fun buildSegment(entry: MinBitmapSegmentEntry): IMinBitmapSegment {
        val buffer: IByteBuffer
        val position: Long

        // reserved positions point into the last data buffer
        if (entry.position == 2147483646L) {
            position = 0L
            buffer = _lastDataBuffer
        } else if (entry.position == 2147483647L) {
            position = 2048L
            buffer = _lastDataBuffer
        } else {
            position = entry.position
            buffer = data.mainDataBuffer
        }

        // Writes the resolved offset back into the entry, so afterwards the cached entry holds 0
        // or 2048 instead of the reserved value.
        entry.position = position
        return if (entry.isBitmap) {
            MinBitmapSegment(buffer, position, entry.frontEmptyCount, entry.validCount)
        } else {
            MinArraySegment.create(buffer, position)
        }
    }

    /**
     * Resetting both indexes to -1 makes the next get refill the entry and rebuild the segment.
     */
    protected fun clearCache() {
        _lastGetSegment = null
        _lastGetSegmentIndex = -1
        _lastGetSegmentEntryIndex = -1
    }
}
