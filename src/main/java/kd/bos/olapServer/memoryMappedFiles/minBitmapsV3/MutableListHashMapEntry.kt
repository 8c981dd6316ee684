package kd.bos.olapServer.memoryMappedFiles.minBitmapsV3

import kd.bos.olapServer.collections.IImmutableList

/**
 * The entries of a MutableMapMinSegment, in the order they were added.
 */
class MutableListHashMapEntry : IImmutableList<MinSegmentMapEntry> {
    private val _entries = ArrayList<MinSegmentMapEntry>()

    override fun get(index: Int): MinSegmentMapEntry = _entries[index]

    override val count: Int
        get() = _entries.size

    fun add(entry: MinSegmentMapEntry): Int {
        _entries.add(entry)
        return _entries.size - 1
    }

    fun equalsKey(index: Int, key: MinSegmentMapKey): Boolean {
        return _entries[index].key == key
    }

    fun getSegmentInfo(index: Int): MinSegmentInfo {
        return _entries[index].value
    }
}
