/*
 * Maps a (memberId, segmentIndex) key to a MinSegmentInfo, built on AbstractMutableMap with a
 * bucket array and entries kept in a MutableListHashMapEntry. Lookups find the entry index through
 * getKeyIndex and read the value from the entry list, and key comparison is delegated to the
 * entries.
 */
package kd.bos.olapServer.memoryMappedFiles.minBitmapsV3

import kd.bos.olapServer.collections.AbstractMutableMap
import kd.bos.olapServer.collections.IAddEntryFunction
import kd.bos.olapServer.collections.IMutableArrayInt

internal class MutableMapMinSegment : AbstractMutableMap<MinSegmentMapKey, MinSegmentMapEntry> {
    constructor(buckets: IMutableArrayInt, entries: MutableListHashMapEntry) : super(buckets, entries) {
        this.entries = entries
    }

    private val entries: MutableListHashMapEntry


    fun tryGet(memberId: Int, segmentIndex: Int): MinSegmentInfo? {
        return tryGet(MinSegmentMapKey(memberId, segmentIndex))
    }

    override fun equalsKey(index: Int, key: MinSegmentMapKey): Boolean {
        return this.entries.equalsKey(index, key)
    }

    fun tryGet(key: MinSegmentMapKey): MinSegmentInfo? {
        var index = getKeyIndex(key)

        // A negative index from getKeyIndex means the key is absent.
        return if (index < 0) null else this.entries.getSegmentInfo(index)

    }

    fun getOrAdd(key: MinSegmentMapKey, value: MinSegmentInfo): Int {
        return this.getOrAdd(key, AddEntryFunction(this.entries, value))
    }

    /**
     * Callback handed to the base map's getOrAdd. It appends a MinSegmentMapEntry carrying the
     * key, the stored value, the hash code and the next index it is given, and returns the
     * position that add reports.
     */
    private class AddEntryFunction : IAddEntryFunction<MinSegmentMapKey> {
        constructor(entries: MutableListHashMapEntry, value: MinSegmentInfo) {
            this.entries = entries
            this.value = value
        }

        private val entries: MutableListHashMapEntry
        private val value: MinSegmentInfo

        override fun invoke(key: MinSegmentMapKey, hashcode: Int, next: Int): Int {
            return this.entries.add(MinSegmentMapEntry(key, this.value, hashcode, next))
        }
    }

}
