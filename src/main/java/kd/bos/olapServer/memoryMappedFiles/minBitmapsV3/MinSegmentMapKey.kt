package kd.bos.olapServer.memoryMappedFiles.minBitmapsV3

/**
 * A segment of one member's bitmap.
 */
data class MinSegmentMapKey(val memberId: Int, val segmentIndex: Int)
