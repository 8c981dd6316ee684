/*
 * Stores up to 256 long values for a segment in a byte buffer, keeping only the slots from
 * `frontEmptyCount` through `frontEmptyCount + validCount - 1` at eight bytes each from `_offset`.
 * `get` and `update` translate a segment index into a slot. `addFromArray` fills the segment from
 * sorted index/value arrays with zero padding.
 */
package kd.bos.olapServer.memoryMappedFiles.minBitmaps

import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBuffer

class MinBitmapSegment(private var _buffer: IByteBuffer,private var _offset:Long,private var _frontEmptyCount:Int,private var _validCount:Int) :  IMinBitmapSegment {

   override fun update(index: Int,value:Long):IMinBitmapSegment {
        require(index>=0&&index<256)

        // The first write fixes the front offset at that index.
        if (_validCount == 0) {
            _frontEmptyCount = index
        }

        _buffer.putLong(_offset+(index - _frontEmptyCount)*8,value)
        // The valid range always ends at the last index written.
        _validCount = index - _frontEmptyCount + 1
       return this
    }
    /**
     * 索引不在有效范围内时返回0
     */
    override fun get(index: Int):Long {
        val realIndex=index-_frontEmptyCount
        if(realIndex in 0.._validCount -1){
            return _buffer.getLong(_offset+(index - _frontEmptyCount)*8)
        }else{
            return 0;
        }

    }
    /**
     * 依次写入各索引的值，索引间的空位及末尾剩余空间补0
     */
    fun addFromArray(indexes:IntArray,items: LongArray,size:Int){
        // Example: indexes [3,4] give a 19-byte budget. Slots 0 and 1 hold values, and the tail
        // loop zeroes slot 2 to reach 24 bytes.
        val arrayByteSize=size*9+1
        update(indexes[0],items[0])
        var usingByteSize=8
        var mayBeEmptyIndex=indexes[0]+1
        var index=1
        while(index<size){
            if(mayBeEmptyIndex<indexes[index]){
                for (j in mayBeEmptyIndex..indexes[index]-1){
                    // Gap zeroing stops once the byte budget is reached.
                    if(usingByteSize>=arrayByteSize) break;
                    _buffer.putLong(_offset+(j - _frontEmptyCount)*8, 0)
                    usingByteSize+=8
                }
            }
            update(indexes[index],items[index])
            usingByteSize=8*(_validCount)
            mayBeEmptyIndex=indexes[index]+1
            index++
        }
        var bufferIndex=_offset+8*(_validCount)
        while (usingByteSize<arrayByteSize) {
            _buffer.putLong(bufferIndex, 0)
            bufferIndex+=8
            usingByteSize+=8
        }
    }

    override fun force() {
    }

    override fun fillSegmentEntry(entry: MinBitmapSegmentEntry) {
        entry.position=_offset
        entry.isBitmap=true
        entry.frontEmptyCount=_frontEmptyCount
        entry.validCount= _validCount
    }

    override fun getNextSegmentOffset(): Long {
        // Returns the byte just past the last valid slot.
        return _offset+8*(_validCount)
    }
}
