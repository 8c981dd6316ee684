/*
 * Reads a bitmap of 64-bit words from memory-mapped storage, split into segments of 256 words
 * each. Index metadata gives for each segment where its data starts, whether it is stored as a
 * bitmap or as an array, and which range of words is valid. Words outside that range read as zero
 * without building the segment. The last segment entry and the last built segment are cached so
 * that repeated reads in one segment avoid lookups. clone hands out a new reader only when the
 * data version has changed since construction.
 */
package kd.bos.olapServer.memoryMappedFiles.minBitmaps

import java.io.Closeable

import kd.bos.olapServer.collections.ICloneable
import kd.bos.olapServer.collections.IImmutableBitmap
import kd.bos.olapServer.memoryMappedFiles.ListMetadata
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBuffer

open class MinImmutableBitmap : IImmutableBitmap, Closeable, ICloneable<MinImmutableBitmap> {

    protected val _indexMetadata: ListMetadata
    protected val _dataMetadata: ListMetadata
    protected val _indexes: MinBitmapListSegmentFacade
    protected var _buffer: IByteBuffer
    /**
     * Data version at construction, compared by isDataChanged.
     */
    private val _initVersion: Long

    private var _lastGetSegment: IMinBitmapSegment? = null
    private var _lastGetSegmentIndex: Int = -1
    private var _lastGetSegmentEntryIndex: Int = -1
    /**
     * One entry object reused for every lookup, so an entry returned earlier is overwritten by the
     * next lookup of another segment.
     */
    private val _lastGetSegmentEntry = MinBitmapSegmentEntry(-1, false, 0, 0)

    constructor(_indexMetadata: ListMetadata, _dataMetadata: ListMetadata) {
        this._indexMetadata = _indexMetadata
        this._dataMetadata = _dataMetadata
        _indexes = MinBitmapListSegmentFacade(_indexMetadata)
        _buffer = _dataMetadata.contentBuffer
        _initVersion = _dataMetadata.version
    }

    /**
     * Index 600 is word 88 of segment 2; with 80 leading empty words and 10 valid ones, 88 lies in
     * [80, 90) and is read from the segment, anything else returns 0.
     */
    override fun get(index: Int): Long {
        val segmentIndex = index / segmentLength
        val entry = getSegmentEntry(segmentIndex)
        val remainder = index % segmentLength
        return if (remainder >= entry.frontEmptyCount && remainder < entry.frontEmptyCount + entry.validCount) {
            getSegment(segmentIndex)[remainder]
        }
        else
            0
    }

    protected open fun getSegment(segmentIndex: Int): IMinBitmapSegment {
        var segment = _lastGetSegment
        if (_lastGetSegmentIndex != segmentIndex || segment == null) {
            segment = buildSegment(getSegmentEntry(segmentIndex))
            _lastGetSegmentIndex = segmentIndex
            _lastGetSegment = segment
        }
        return segment
    }

    protected open fun getSegmentEntry(segmentIndex: Int): MinBitmapSegmentEntry {
        val entry = _lastGetSegmentEntry
        if (_lastGetSegmentEntryIndex != segmentIndex) {
            _indexes.fillSegmentEntry(segmentIndex, entry)
            _lastGetSegmentEntryIndex = segmentIndex
        }
        return entry
    }

    /**
     * Both segment kinds read from the same data buffer at the entry's position.
     */
    protected fun buildSegment(entry: MinBitmapSegmentEntry): IMinBitmapSegment {
        return if (entry.isBitmap)
            MinBitmapSegment(_buffer, entry.position, entry.frontEmptyCount, entry.validCount)
        else
            MinArraySegment.create(_buffer, entry.position)
    }

    override fun close() {
        _indexMetadata.close()
        _dataMetadata.close()
    }

    protected fun isDataChanged(): Boolean {
        return _initVersion != _dataMetadata.version
    }

    /**
     * Forces the next read to look up its entry and segment again.
     */
    protected fun clearCache() {
        _lastGetSegment = null
        _lastGetSegmentIndex = -1
        _lastGetSegmentEntryIndex = -1
    }

    override fun clone(): MinImmutableBitmap {
        return if (isDataChanged()) MinImmutableBitmap(_indexMetadata, _dataMetadata) else this
    }

    companion object {
        const val segmentLength = 256
    }
}
