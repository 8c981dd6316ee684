package kd.bos.olapServer.memoryMappedFiles.minBitmaps

import kd.bos.olapServer.collections.IDataContainer
import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.memoryMappedFiles.ListMetadata

/**
 * The writable min bitmap of one member. Segments are laid out one after another in the data
 * content. Only the last segment is written, in bitmap form; when a later segment begins it is
 * switched to the smallest of the inverted array, array and roaring forms that is smaller, and the
 * new segment starts where it ends. Bytes past the last segment are kept zero.
 */
class MinBitmap(indexMetadata: ListMetadata, dataMetadata: ListMetadata) :
    MinImmutableBitmap(indexMetadata, dataMetadata), IMinMutableBitmap, IDataContainer {

    private var _lastSegmentIndex: Int
    private val _lastEntry: MinBitmapSegmentEntry
    private var _dirty = false

    init {
        val (segmentIndex, entry) = _indexes.getLastSegmentEntry()
        _lastSegmentIndex = segmentIndex
        _lastEntry = entry
    }

    /**
     * Long indexes must not fall in a segment before the last one written.
     */
    override fun update(index: Int, value: Long) {
        require(index >= 0)
        val segmentIndex = index / segmentLength
        val remainder = index % segmentLength
        when {
            segmentIndex == _lastSegmentIndex -> updateLastSegment(remainder, value)
            segmentIndex > _lastSegmentIndex -> {
                // An absent long already reads as 0.
                if (value == 0L) return
                val position = if (_lastSegmentIndex < 0) 0L else switchLastSegment()
                ensureCapacity(position)
                val segment = MinBitmapSegment(_buffer, position, remainder, 0)
                segment.update(remainder, value)
                segment.fillSegmentEntry(_lastEntry)
                _indexes.update(segmentIndex, _lastEntry)
                _lastSegmentIndex = segmentIndex
            }
            else -> throw NotSupportedException()
        }
        _dirty = true
        clearCache()
    }

    private fun updateLastSegment(remainder: Int, value: Long) {
        val entry = _lastEntry
        ensureCapacity(entry.position)
        val front = entry.frontEmptyCount
        val end = front + entry.validCount
        if (entry.isBitmap && remainder >= front) {
            if (remainder < end) {
                _buffer.putLong(entry.position + (remainder - front) * 8L, value)
                return
            }
            if (value == 0L) return
            // The slots between the old end and remainder are past the data, so already zero.
            MinBitmapSegment(_buffer, entry.position, front, entry.validCount).update(remainder, value).fillSegmentEntry(entry)
        } else {
            rewriteLastSegment(remainder, value)
        }
        _indexes.update(_lastSegmentIndex, entry)
    }

    /**
     * Rewrites the last segment in bitmap form with one slot changed, for a slot before its
     * front or a segment in another form.
     */
    private fun rewriteLastSegment(remainder: Int, value: Long) {
        val entry = _lastEntry
        val segment = buildSegment(entry)
        val values = LongArray(segmentLength)
        for (i in entry.frontEmptyCount until entry.frontEmptyCount + entry.validCount) {
            values[i] = segment[i]
        }
        values[remainder] = value
        val indexes = IntArray(segmentLength)
        val items = LongArray(segmentLength)
        var size = 0
        for (i in 0 until segmentLength) {
            if (values[i] != 0L) {
                indexes[size] = i
                items[size++] = values[i]
            }
        }
        // An entry holds at least one slot.
        if (size == 0) {
            indexes[0] = remainder
            size = 1
        }
        val position = entry.position
        val oldEnd = segment.getNextSegmentOffset()
        _buffer.clearData(position, oldEnd - position)
        val bitmapSegment = MinBitmapSegment(_buffer, position, 0, 0)
        bitmapSegment.addFromArray(indexes, items, size)
        bitmapSegment.fillSegmentEntry(entry)
        // addFromArray pads with zeros past the slots, which keeps the tail zero.
    }

    /**
     * Stores the finished last segment in a smaller form if there is one and returns where the
     * next segment starts.
     */
    private fun switchLastSegment(): Long {
        val entry = _lastEntry
        if (!entry.isBitmap) return buildSegment(entry).getNextSegmentOffset()
        val position = entry.position
        val oldEnd = position + entry.validCount * 8L

        var segment: IMinBitmapSegment? = MinInvArraySegment.trySwitchInvArraySegment(_buffer, entry)
        if (segment == null) {
            val arraySegment = trySwitchMinArraySegment(entry)
            if (arraySegment != null) {
                segment = RoaringArraySegment.trySwitchRoaringArrayFromMinArray(_buffer, entry) ?: arraySegment
            } else if (hasBits(entry)) {
                segment = RoaringArraySegment.trySwitchRoaringArrayFromMinBitmap(_buffer, entry)
            }
        }
        if (segment == null) return oldEnd

        val newEnd = segment.getNextSegmentOffset()
        if (newEnd < oldEnd) {
            _buffer.clearData(newEnd, oldEnd - newEnd)
        }
        _indexes.update(_lastSegmentIndex, entry)
        return newEnd
    }

    private fun hasBits(entry: MinBitmapSegmentEntry): Boolean {
        for (i in 0 until entry.validCount) {
            if (_buffer.getLong(entry.position + i * 8L) != 0L) return true
        }
        return false
    }

    /**
     * Rewrites the bitmap segment in place as a plain array of its non-zero longs when that is
     * smaller and holds 1..127 of them; otherwise returns null and leaves the bytes untouched.
     */
    private fun trySwitchMinArraySegment(entry: MinBitmapSegmentEntry): MinArraySegment? {
        val position = entry.position
        var count = 0
        for (i in 0 until entry.validCount) {
            if (_buffer.getLong(position + i * 8L) != 0L) count++
        }
        if (count == 0 || count > 127 || 1 + count * 9 >= entry.validCount * 8) return null

        val indexes = IntArray(count)
        val items = LongArray(count)
        var size = 0
        for (i in 0 until entry.validCount) {
            val value = _buffer.getLong(position + i * 8L)
            if (value != 0L) {
                indexes[size] = entry.frontEmptyCount + i
                items[size++] = value
            }
        }
        val segment = MinArraySegment(_buffer, position, 0)
        for (i in 0 until size) {
            segment.update(indexes[i], items[i])
        }
        segment.force()
        entry.isBitmap = false
        return segment
    }

    private fun ensureCapacity(position: Long) {
        // Room for a whole bitmap segment, and for the zero padding of addFromArray.
        val minSize = position + 4096L
        val capacity = _buffer.capacity
        if (capacity < minSize) {
            _buffer = _dataMetadata.resize(maxOf(minSize, capacity * 2))
            clearCache()
        }
    }

    override fun force() {
        if (_dirty) {
            _indexes.force()
            _dataMetadata.version = _dataMetadata.version + 1
            _dataMetadata.force()
            _dirty = false
        }
    }
}
