package kd.bos.olapServer.storages

import kd.bos.olapServer.collections.IDataContainer
import kd.bos.olapServer.memoryMappedFiles.minBitmaps.MinBitmap

/**
 * The invalid-data bitmap of a (sub-)cube, written through bitmap: bit i set marks row i invalid.
 * Rows are set in rising order, as MinBitmap takes its longs.
 */
class InvalidDataMinBitmap(private val bitmap: MinBitmap) : IDataContainer {
    fun set(rowIndex: Int) {
        val longIndex = rowIndex / 64
        bitmap.update(longIndex, bitmap[longIndex] or (1L shl (rowIndex % 64)))
    }

    override fun force() {
        bitmap.force()
    }

    override fun close() {
        bitmap.close()
    }
}
