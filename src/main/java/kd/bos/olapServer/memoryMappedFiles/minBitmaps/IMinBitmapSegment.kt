package kd.bos.olapServer.memoryMappedFiles.minBitmaps

/**
 * One segment of 256 longs of a min bitmap, in one of its stored forms (bitmap, array, inverted
 * array, roaring array).
 */
interface IMinBitmapSegment {
    fun update(index: Int, value: Long): IMinBitmapSegment

    /**
     * Slot index (0..255); slots not stored read as 0.
     */
    operator fun get(index: Int): Long

    fun force()

    fun fillSegmentEntry(entry: MinBitmapSegmentEntry)

    /**
     * The byte offset just past this segment, where the next one may start.
     */
    fun getNextSegmentOffset(): Long
}
