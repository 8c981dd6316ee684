/*
 * Mutable holder of a bitmap flag and three int segment counters.
 */
package kd.bos.olapServer.memoryMappedFiles

class MinBitmapIndexEntry(var isBitmap: Boolean, var FrontEmptyCount: Int, var ValidCount: Int, var NextSegmentStart: Int) {

}
