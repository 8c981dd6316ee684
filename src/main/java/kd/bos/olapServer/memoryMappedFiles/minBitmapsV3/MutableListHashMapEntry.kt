/*
 * Keeps each entry as a fixed 28-byte record at offset index × 28: memberId at 0, segmentIndex at
 * 4, position at 8, type at 16, hash code at 20, next at 24. Reads build new objects from those
 * bytes, and add appends through the metadata, growing its content when needed.
 */
package kd.bos.olapServer.memoryMappedFiles.minBitmapsV3

import kd.bos.olapServer.collections.IDataContainer
import kd.bos.olapServer.collections.IImmutableList
import kd.bos.olapServer.memoryMappedFiles.ListMetadata

/**
 * The entries of a MutableMapMinSegment, in the order they were added, EntryBytes each in the
 * content (memberId, segmentIndex, position, type, hash code, next); validCount is their count.
 */
class MutableListHashMapEntry(private val metadata: ListMetadata) : IImmutableList<MinSegmentMapEntry>, IDataContainer {
    /**
     * Replaced when add resizes the content, so every read and write goes through this field
     * rather than an earlier buffer.
     */
    private var _buffer = metadata.contentBuffer

    override fun get(index: Int): MinSegmentMapEntry {
        val p = offset(index)
        // The key and links come from the bytes here; position and type come from getSegmentInfo,
        // which checks the index again.
        return MinSegmentMapEntry(MinSegmentMapKey(_buffer.getInt(p), _buffer.getInt(p + 4)), getSegmentInfo(index), _buffer.getInt(p + 20), _buffer.getInt(p + 24))
    }

    override val count: Int
        get() = metadata.validCount

    private fun offset(index: Int): Long {
        // The check is against validCount, not capacity, so slots past the last added entry cannot
        // be read.
        if (index < 0 || index >= count) throw IndexOutOfBoundsException("$index out of bounds(0, $count)")
        return index * EntryBytes
    }

    fun add(entry: MinSegmentMapEntry): Int {
        val index = count
        val end = (index + 1) * EntryBytes
        // Growth at least doubles the capacity: with capacity 56 (two entries), adding index 2
        // needs end 84, so the new capacity is max(84, 112) = 112.
        if (end > _buffer.capacity) _buffer = metadata.resize(maxOf(end, _buffer.capacity * 2))
        val p = index * EntryBytes
        _buffer.putInt(p, entry.key.memberId)
        _buffer.putInt(p + 4, entry.key.segmentIndex)
        _buffer.putLong(p + 8, entry.value.position)
        _buffer.putInt(p + 16, entry.value.type.value)
        _buffer.putInt(p + 20, entry.hashCode)
        _buffer.putInt(p + 24, entry.next)
        // Raised only after every field is written, so count and offset accept the new index only
        // once its record is whole.
        metadata.validCount = index + 1
        return index
    }

    fun equalsKey(index: Int, key: MinSegmentMapKey): Boolean {
        val p = offset(index)
        return _buffer.getInt(p) == key.memberId && _buffer.getInt(p + 4) == key.segmentIndex
    }

    fun getSegmentInfo(index: Int): MinSegmentInfo {
        val p = offset(index)
        val type = _buffer.getInt(p + 16)
        // first throws if the stored int matches no MinSegmentType value.
        return MinSegmentInfo(_buffer.getLong(p + 8), MinSegmentType.values().first { it.value == type })
    }

    override fun force() {
        metadata.force()
    }

    override fun close() {
        metadata.close()
    }

    private companion object {
        const val EntryBytes = 28L
    }
}
