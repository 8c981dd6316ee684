package kd.bos.olapServer.memoryMappedFiles.minBitmapsV3

import kd.bos.olapServer.collections.HashMapEntry

/**
 * A MutableMapMinSegment entry with its hash links.
 */
class MinSegmentMapEntry(val key: MinSegmentMapKey, val value: MinSegmentInfo, hashCode: Int, next: Int) : HashMapEntry(hashCode, next)
