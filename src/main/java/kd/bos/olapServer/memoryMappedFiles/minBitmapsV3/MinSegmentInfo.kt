package kd.bos.olapServer.memoryMappedFiles.minBitmapsV3

/**
 * Where a segment is stored and in which form.
 */
class MinSegmentInfo(val position: Long, val type: MinSegmentType)
