package kd.bos.olapServer.memoryMappedFiles.minBitmaps

/**
 * A member bitmap written one long at a time, in rising long index order.
 */
interface IMinMutableBitmap {
    operator fun get(index: Int): Long

    fun update(index: Int, value: Long)
}
