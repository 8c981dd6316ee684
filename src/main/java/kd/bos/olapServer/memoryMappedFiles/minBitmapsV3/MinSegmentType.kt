/*
 * Lists the internal segment kinds, each with a fixed integer code.
 */
package kd.bos.olapServer.memoryMappedFiles.minBitmapsV3

/**
 * 段的内部类型
 */
enum class MinSegmentType(val value:Int) {
     MinArray(0), MinBitmap(1), MinRunLength(2), RoaringArray(3), RoaringRunLength(4);
}
