/*
 * Keeps a persistent, ordered list of 64-bit words, one per segment, and packs or unpacks
 * `MinBitmapSegmentEntry` values into them. Each word holds the segment index in bits 48–63 and
 * the position in bits 16–47, with that field's bit 31 as the `isBitmap` flag. It also holds
 * `frontEmptyCount` in bits 8–15 and `validCount - 1` in bits 0–7. Writers must go in
 * non-decreasing segment order, since `update` can only rewrite the last word or append a later
 * one. Readers look up one segment or walk forward with the inner iterator.
 */
package kd.bos.olapServer.memoryMappedFiles.minBitmaps

import kd.bos.olapServer.collections.IDataContainer
import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.common.getBit
import kd.bos.olapServer.common.setFalse
import kd.bos.olapServer.common.setTrue
import kd.bos.olapServer.memoryMappedFiles.ListMetadata

class MinBitmapListSegmentFacade(metadata:ListMetadata):IDataContainer{
    private val list= MinBitmapListSegmentEntry(metadata)
    /**
     * Highest segment index appended through this facade; -1 until the first append, so the list's
     * own value is used until then.
     */
    private var  _lastSegmentIndexCache:Int=-1

    fun fillSegmentEntry(segmentIndex:Int,entry:MinBitmapSegmentEntry){

        val index=list.getInnerIndex(segmentIndex)
        // A negative inner index means no word is stored for this segment, so an empty entry is
        // reported.
        if (index>=0){
            parseEntry(list[index],entry)
        }else{
            parseEmptyEntry(entry)
        }
    }

    fun update( segmentIndex:Int,  value: MinBitmapSegmentEntry){
        // These bounds match the packed field widths: 16 bits for the segment, 8 bits for
        // `frontEmptyCount`, and 8 bits for `validCount - 1`.
        require(segmentIndex>=0&&segmentIndex<=0xFFFF)
        require(value.position>=0)
        require(value.frontEmptyCount>=0&&value.frontEmptyCount<256)
        require(value.validCount>0&&value.validCount<=256)
        val index:Int
        if(_lastSegmentIndexCache<0){
           index= list.lastSegmentIndex
        }else{
            index=_lastSegmentIndexCache
        }
        // The same segment overwrites the last word; a later one appends. An earlier segment is
        // refused, which keeps the list sorted for lookups.
        if (index ==segmentIndex) {
            list[list.count - 1] = assembleEntry(segmentIndex, value)
        } else if (segmentIndex > index) {
            list.add(assembleEntry(segmentIndex, value))
            _lastSegmentIndexCache = segmentIndex
        } else {
            throw NotSupportedException()
        }
        list.shouldClearCache = true
    }

    fun getLastSegmentEntry(): Pair<Int,MinBitmapSegmentEntry>{
        val entry= MinBitmapSegmentEntry(-1L, false, 0, 0)
        if (list.count>0){
            val segmentAndEntry=list[list.count-1]
            parseEntry(segmentAndEntry,entry)
            // The top 16 bits give back the segment index; an empty list yields -1 and a
            // placeholder entry.
            return Pair(((segmentAndEntry shr 48) and 0xFFFF) .toInt(),entry)
        }else{
            return Pair(-1,entry)
        }
    }

    private fun assembleEntry(segmentIndex: Int,entry: MinBitmapSegmentEntry):Long{
        var position=entry.position
        if (entry.isBitmap==true){
            position= setTrue(position,31)
        }


        // Example: segment 2, position 0x10, bitmap, front 3, valid 4. The position becomes
        // 0x80000010 and the word is 0x0002800000100303.
        return (segmentIndex.toLong() shl 48) or ((position shl 16)and 0xFFFFFFFF0000L) or (entry.frontEmptyCount.toLong() shl 8) or
            (entry.validCount-1).toLong()
    }

    private fun parseEntry(value:Long,entry:MinBitmapSegmentEntry){

        val positionAndFlag=(value and 0xFFFFFFFF0000L) shr 16

        entry.isBitmap= getBit(positionAndFlag,31)

        entry.position=setFalse(positionAndFlag,31)
        entry.frontEmptyCount=  ((value and 0xFF00) shr 8).toInt()

        // `validCount` is stored minus one, so 1..256 fits in one byte.
        entry.validCount=(value and 255).toInt()+1
    }
    private fun parseEmptyEntry(entry: MinBitmapSegmentEntry){

        entry.position=-1
        entry.isBitmap=false
        // `frontEmptyCount` 256 with `validCount` 0 describes a segment with all slots empty.
        entry.frontEmptyCount=256
        entry.validCount=0
    }
    fun getPosition(segmentIndex: Int):Int {
        return list.getPosition(segmentIndex) ;
    }

    fun getValidSegmentEntries( start:Int): MinBitmapSegmentEntryIterator {
        require(start>=0)
        var index= list.getInnerIndex(start)
        if(index<0){
            // The iterator pre-increments in `next()`. A found index 5 starts at 4 and lands on 5.
            // A negative result -3 starts at 1 and lands on 2.
            index=- index-2
        }else{
            index-=1
        }
        return MinBitmapSegmentEntryIterator(index)
    }

    override fun force() {
        list.force()
    }

    override fun close() {
        list.close()
    }

    inner class MinBitmapSegmentEntryIterator(index:Int){
        private var _innerIndex:Int=index
        private val _entry = MinBitmapSegmentEntry(-1L, false, 0, 0)
        private var _segmentIndex:Int=-1
        operator fun next():Boolean{
            _innerIndex++
            if (_innerIndex>=0&&_innerIndex<list.count){

                val segmentAndEntry=list[_innerIndex]
               parseEntry(segmentAndEntry,_entry)

                _segmentIndex=((segmentAndEntry shr 48) and 0xFFFF) .toInt()
                return true
            }else{
                // Past the end, the shared entry is reset and `segmentIndex` is -1.
                _entry.position=-1
                _entry.isBitmap=false
                _entry.frontEmptyCount=0
                _entry.validCount=0
                _segmentIndex=-1
                return false
            }
        }

        val segmentIndex:Int
            get()= _segmentIndex;

        val entry:MinBitmapSegmentEntry
            get()=_entry
    }
}
