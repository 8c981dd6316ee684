package kd.bos.olapServer.memoryMappedFiles.minBitmaps

/**
 * A growable list of packed segment entries (see MinMutableListSegmentFacade.assembleEntry), kept
 * in segment index order.
 */
interface IMutableListSegmentInfo {
    operator fun get(index: Int): Long

    operator fun set(index: Int, value: Long)

    fun add(value: Long): Int

    /**
     * Bits 63-48 of entry index.
     */
    fun getSegmentIndex(index: Int): Int

    /**
     * Bits 46-16 of entry index, without the bitmap flag.
     */
    fun getPosition(index: Int): Int

    val count: Int
}
