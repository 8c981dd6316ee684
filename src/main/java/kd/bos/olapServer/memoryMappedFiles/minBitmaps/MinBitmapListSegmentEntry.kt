package kd.bos.olapServer.memoryMappedFiles.minBitmaps

import kd.bos.olapServer.collections.IDataContainer
import kd.bos.olapServer.memoryMappedFiles.ListMetadata
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBuffer

/**
 * The packed segment entries of one member (see MinBitmapListSegmentFacade), one Long each at
 * index * 8 in the content, in rising segment index order. The count is kept in validCount and
 * is published by force.
 */
class MinBitmapListSegmentEntry(private val metadata: ListMetadata) : IDataContainer {
    private var _buffer: IByteBuffer = metadata.contentBuffer
    private var _count: Int = metadata.validCount
    private var _dirty = false

    private var _cachedSegmentIndex = -1
    private var _cachedInnerIndex = -1

    /**
     * Set after a write; the next lookup then drops its cached result.
     */
    var shouldClearCache: Boolean = false

    val count: Int get() = _count

    operator fun get(index: Int): Long {
        if (index < 0 || index >= _count) throw IndexOutOfBoundsException("$index out of bounds(0, $_count)")
        return _buffer.getLong(index * 8L)
    }

    operator fun set(index: Int, value: Long) {
        if (index < 0 || index >= _count) throw IndexOutOfBoundsException("$index out of bounds(0, $_count)")
        _buffer.putLong(index * 8L, value)
        _dirty = true
    }

    fun add(value: Long): Int {
        val minSize = (_count + 1) * 8L
        if (_buffer.capacity < minSize) {
            _buffer = metadata.resize(maxOf(minSize, _buffer.capacity * 2, 1024L))
        }
        _buffer.putLong(_count * 8L, value)
        _dirty = true
        return _count++
    }

    /**
     * -1 while the list is empty.
     */
    val lastSegmentIndex: Int
        get() = if (_count == 0) -1 else getSegmentIndex(_count - 1)

    private fun getSegmentIndex(index: Int): Int = ((get(index) ushr 48) and 0xFFFF).toInt()

    /**
     * The entry index holding segmentIndex, or -(insertion point + 1).
     */
    fun getInnerIndex(segmentIndex: Int): Int {
        if (shouldClearCache) {
            _cachedSegmentIndex = -1
            shouldClearCache = false
        }
        if (_cachedSegmentIndex >= 0 && _cachedSegmentIndex == segmentIndex) return _cachedInnerIndex
        val result = searchSegment(_count, segmentIndex, ::getSegmentIndex)
        _cachedSegmentIndex = segmentIndex
        _cachedInnerIndex = result
        return result
    }

    /**
     * The data position of segmentIndex, without the bitmap flag, or -1 if it is not stored.
     */
    fun getPosition(segmentIndex: Int): Int {
        val index = getInnerIndex(segmentIndex)
        return if (index < 0) -1 else ((get(index) ushr 16) and 0x7FFF_FFFFL).toInt()
    }

    override fun force() {
        if (_dirty) {
            metadata.validCount = _count
            metadata.force()
            _dirty = false
        }
    }

    override fun close() {
        metadata.close()
    }
}

/**
 * The index, among count entries in rising segment index order, of the one holding target, or
 * -(insertion point + 1); segmentIndexAt reads an entry's segment index.
 */
internal inline fun searchSegment(count: Int, target: Int, segmentIndexAt: (Int) -> Int): Int {
    var low = 0
    var high = count - 1
    while (low <= high) {
        val middle = (low + high) ushr 1
        val value = segmentIndexAt(middle)
        if (value < target) low = middle + 1
        else if (value > target) high = middle - 1
        else return middle
    }
    return -(low + 1)
}
