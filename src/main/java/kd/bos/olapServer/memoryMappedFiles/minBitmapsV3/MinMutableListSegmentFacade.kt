/*
 * Lets callers rewrite or append packed 64-bit segment entries in a mutable list, on top of the
 * read-only lookups inherited from MinImmutableListSegmentFacade. update only accepts the current
 * last segment index, the second-last one, or a higher index, which is appended. Each entry is
 * packed by assembleEntry. Every update marks the inherited lookup cache stale, and the next
 * getInnerIndex clears it before delegating. force is passed on to the list when it is also a data
 * container.
 */
package kd.bos.olapServer.memoryMappedFiles.minBitmapsV3

import kd.bos.olapServer.collections.IDataContainer
import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.common.setTrue
import kd.bos.olapServer.memoryMappedFiles.minBitmaps.IMutableListSegmentInfo
import kd.bos.olapServer.memoryMappedFiles.minBitmaps.MinBitmapSegmentEntry

class MinMutableListSegmentFacade(private val list:IMutableListSegmentInfo):MinImmutableListSegmentFacade(list),IDataContainer {
    /**
     * Holds -1 until the first append through this instance, so update falls back to the inherited
     * lastSegmentIndex; the next field works the same way with secondLastSegmentIndex.
     */
    private var _lastSegmentIndexCache:Int = -1
    private var _secondLastSegmentIndexCache:Int = -1
    private var _shouldClearCache = false

    fun update(segmentIndex:Int,value:MinBitmapSegmentEntry){
        // These ranges match the packed field widths: 16 bits for the segment index, 8 bits for
        // frontEmptyCount, and validCount 1..256 stored as validCount-1 in 8 bits.
        require(segmentIndex in 0..0xFFFF){"$segmentIndex"}
        require(value.position>=0)
        require(value.frontEmptyCount in 0..0xFF)
        require(value.validCount in 1..0x100) //min值总是有效

        val lastIndex = if(_lastSegmentIndexCache<0)
            lastSegmentIndex
        else _lastSegmentIndexCache

        val secondLastIndex = if(_secondLastSegmentIndexCache<0)
            secondLastSegmentIndex
        else _secondLastSegmentIndexCache

        // The last index is tested before the second-last. An index lower than both, or equal to
        // neither, throws, so entries stay sorted by segment index.
        when {
            (lastIndex==segmentIndex)->
                list[list.count-1] = assembleEntry(segmentIndex,value)
            (secondLastIndex==segmentIndex)->
                list[list.count-2] = assembleEntry(segmentIndex,value)
            (segmentIndex>lastIndex) -> {
                list.add(assembleEntry(segmentIndex,value));
                // After the first append the second-last cache becomes -1 again, which makes the
                // next update use the inherited secondLastSegmentIndex.
                _secondLastSegmentIndexCache = _lastSegmentIndexCache
                _lastSegmentIndexCache = segmentIndex
            }
            else -> throw NotSupportedException()
        }
        _shouldClearCache = true
    }

    override fun getInnerIndex(target: Int): Int {
        if(_shouldClearCache){
            clearCache()
            _shouldClearCache = false
        }
        return super.getInnerIndex(target)
    }

    /**
     * 组装
     *
     * @param segmentIndex 0~0xffff
     * @return
     *          [63-48]：segmentIndex
     *          [47-16]：position
     *          [15-8]：frontEmptyCount
     *          [7-0]：validCount-1
     */
    private fun assembleEntry(segmentIndex:Int, entry:MinBitmapSegmentEntry):Long{
        var position = entry.position
        if(position>Int.MAX_VALUE)
            throw NotSupportedException() //理论上不会发生
        if(entry.isBitmap)
            // Bit 31 of the position marks a bitmap entry; getPosition in
            // MinMutableListSegmentInfo clears it again.
            position = setTrue(position,31)

        // Example: segmentIndex 3, position 0x10, frontEmptyCount 2, validCount 5 packs to
        // 0x0003_0000_0010_0204. The mask keeps the shifted position in bits 16-47.
        return (segmentIndex.toLong() shl 48) or
                ((position shl 16) and 0xFFFF_FFFF_0000L) or
                (entry.frontEmptyCount.toLong() shl 8) or
                (entry.validCount-1).toLong()
    }

    override fun force() {

        (list as? IDataContainer)?.force()
    }
}
