package kd.bos.olapServer.memoryMappedFiles.minBitmapsV3

import java.io.Closeable

import kd.bos.olapServer.memoryMappedFiles.minBitmaps.IMutableListSegmentInfo
import kd.bos.olapServer.memoryMappedFiles.minBitmaps.MinBitmapSegmentEntry
import kd.bos.olapServer.memoryMappedFiles.minBitmaps.searchSegment

/**
 * Reads one member's packed segment entries (see MinMutableListSegmentFacade.assembleEntry), which
 * are kept in rising segment index order.
 */
open class MinImmutableListSegmentFacade(private val list: IMutableListSegmentInfo) : Closeable {
    private var _cachedTarget = -1
    private var _cachedInnerIndex = -1

    /**
     * An absent segment reads as all 256 slots empty.
     */
    fun fillSegmentEntry(segmentIndex: Int, entry: MinBitmapSegmentEntry) {
        val index = getInnerIndex(segmentIndex)
        if (index >= 0) {
            val value = list[index]
            val positionAndFlag = (value ushr 16) and 0xFFFF_FFFFL
            entry.isBitmap = (positionAndFlag and 0x8000_0000L) != 0L
            entry.position = positionAndFlag and 0x7FFF_FFFFL
            entry.frontEmptyCount = ((value ushr 8) and 0xFF).toInt()
            entry.validCount = (value and 0xFF).toInt() + 1
        } else {
            entry.position = -1
            entry.isBitmap = false
            entry.frontEmptyCount = 256
            entry.validCount = 0
        }
    }

    /**
     * -1 when there is no entry.
     */
    val lastSegmentIndex: Int
        get() {
            val count = list.count
            return if (count < 1) -1 else list.getSegmentIndex(count - 1)
        }

    /**
     * -1 when there are fewer than two entries.
     */
    val secondLastSegmentIndex: Int
        get() {
            val count = list.count
            return if (count < 2) -1 else list.getSegmentIndex(count - 2)
        }

    /**
     * The entry index holding target, or -(insertion point + 1). The last result is cached until
     * clearCache.
     */
    open fun getInnerIndex(target: Int): Int {
        if (_cachedTarget >= 0 && _cachedTarget == target) return _cachedInnerIndex
        val result = searchSegment(list.count, target, list::getSegmentIndex)
        _cachedTarget = target
        _cachedInnerIndex = result
        return result
    }

    protected fun clearCache() {
        _cachedTarget = -1
        _cachedInnerIndex = -1
    }

    override fun close() {
        (list as? Closeable)?.close()
    }
}
