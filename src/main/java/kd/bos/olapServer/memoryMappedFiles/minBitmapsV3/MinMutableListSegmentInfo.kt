/*
 * Stores one member's list of 64-bit segment entries in pages taken from a
 * MinMutableVirtualListPage. The member's record in memberIndexes packs its first global page
 * index and its segment count as a Range. The constructor reads that record and maps the buffer.
 * add allocates the first page, or resizes at every 4096-entry boundary, and then rewrites the
 * record. Reads and writes address entry i at byte i*8. clone returns this instance while the
 * record still maps to the same pages; otherwise it builds a new instance over cloned indexes and
 * pages.
 */
package kd.bos.olapServer.memoryMappedFiles.minBitmapsV3

import java.io.Closeable

import kd.bos.olapServer.collections.ICloneable
import kd.bos.olapServer.collections.IDataContainer
import kd.bos.olapServer.collections.IMutableArrayLong
import kd.bos.olapServer.collections.Range
import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.common.setFalse
import kd.bos.olapServer.common.toIntNoNegative
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBuffer
import kd.bos.olapServer.memoryMappedFiles.minBitmaps.IMutableListSegmentInfo

open class MinMutableListSegmentInfo(
    private val memberId:Int,
    private val memberIndexes:IMutableArrayLong,
    private val pages:MinMutableVirtualListPage
): IMutableListSegmentInfo,IDataContainer,ICloneable<MinMutableListSegmentInfo>{

    private var _buffer:IByteBuffer? = null
    private var _segmentCount = 0
    private var _pageIndex = 0

    init {
        // memberId must fit in 28 bits, below 0x1000_0000.
        require(memberId in 0 until 0x1000_0000) //0x0000_0000~0x0FFF_FFFF
        _buffer = tryGetBuffer();
    }

    private fun tryGetBuffer(): IByteBuffer? {
        val info = tryGetPageInfo();
        _segmentCount = info.count;
        _pageIndex = info.index;
        // A member with zero segments gets no buffer, so get, set and both field readers throw
        // until the first add.
        return if(_segmentCount==0) null else pages.getBuffer(pageInfo2PageRange(info));
    }

    private fun tryGetPageInfo():Range{
        // A member beyond the end of the index array has no record and is treated as empty.
        return if(memberId>=memberIndexes.length)
            Range.empty
        else
            Range.parseFromInt64(memberIndexes.get(memberId));
    }

    private fun pageInfo2PageRange(pageInfo:Range): Range{
        val segmentCount = pageInfo.count;
        // Rounds up to whole pages: 0 segments give 0 pages, 4096 give 1, and 4097 give 2.
        val pageCount = if(segmentCount==0) 0 else (segmentCount-1)/PageSegmentSize+1;
        return Range(pageInfo.index,pageCount);
    }

    override fun set(index:Int,value: Long) {
        val buffer = _buffer?:throw IndexOutOfBoundsException("$index out of bounds(0, $count)");

        if(index>=count)
            throw IndexOutOfBoundsException("$index out of bounds(0, $count)");

        buffer.putLong(index*LongByte,value);
    }

    override fun add(value: Long):Int {

        val segmentCount = _segmentCount;
        // This caps a member's list below 0x0FFF_F000 entries.
        require(segmentCount<0x0FFF_F000) { "add($value), segmentCount = $segmentCount" }

        val buffer = when{
            _buffer==null -> initMember();
            // A count that is a nonzero multiple of 4096 means the pages are full. For example, at
            // 4096 the range grows to 2 pages before the write at byte 32768.
            segmentCount%PageSegmentSize==0 -> resizePage();
            else -> _buffer!!;
        }

        buffer.putLong(segmentCount*LongByte,value);
        _segmentCount++;
        // The record is rewritten on every add because a resize may have moved the pages to a new
        // index.
        memberIndexes[memberId] = Range(_pageIndex, _segmentCount).toInt64();
        return segmentCount;
    }

    private fun resizePage(): IByteBuffer {
        //重新分配列表页
        val pageRange = pages.resize(pageInfo2PageRange(Range(_pageIndex, _segmentCount)));
        val buffer = pages.getBuffer(pageRange);

        // The old buffer is closed only after the new one is obtained, because resize may have
        // copied from and released the old pages.
        _buffer?.close();
        _buffer = buffer;
        _pageIndex = pageRange.index;
        return buffer;
    }

    private fun initMember(): IByteBuffer {
        val pageRange = pages.allot();

        val buffer = pages.getBuffer(pageRange);
        _buffer = buffer;
        _pageIndex = pageRange.index;

        // The index array is grown so that the memberIndexes[memberId] write in add stays in
        // bounds.
        if(memberId>=memberIndexes.length)
            memberIndexes.resize(memberId+1);
        return buffer;
    }

    override fun get(index:Int): Long {
        val buffer = _buffer?:throw IndexOutOfBoundsException("$index out of bounds(0, $count)");

        if(index>=count)
            throw IndexOutOfBoundsException("$index out of bounds(0, $count)");

        return buffer.getLong(index*LongByte);
    }

    override fun getSegmentIndex(index:Int): Int {
        val buffer = _buffer?:throw IndexOutOfBoundsException("$index out of bounds(0, $count)");

        if(index>=count)
            throw IndexOutOfBoundsException("$index out of bounds(0, $count)");
        // Reads the 16-bit field at the start of entry i and converts it with toIntNoNegative.
        return toIntNoNegative(buffer.getShort((index shl 3).toLong()));
    }

    override fun getPosition(index: Int): Int {
        val buffer = _buffer?:throw IndexOutOfBoundsException("$index out of bounds(0, $count)");

        if(index>=count)
            throw IndexOutOfBoundsException("$index out of bounds(0, $count)");
        // Reads the 32 bits that follow the segment-index field and clears bit 31, the bitmap flag
        // set by assembleEntry.
        return setFalse(buffer.getInt((index shl 3)+2L),31);
    }

    override val count: Int get() {
        return _segmentCount;
    }

    override fun force() {
        (memberIndexes as? IDataContainer)?.force();
        pages.force();
    }

    /**
     * If the buffer still covers the pages that the stored record now describes, this instance is
     * reused with the record's count. For example, a count change from 10 to 20 at the same page
     * index stays at 1 page.
     */
    override fun clone(): MinMutableListSegmentInfo {

        //尝试检测页列表是否发生更改
        if(_buffer!=null){
            //检测
            val newInfo = tryGetPageInfo();
            val newPageRange = pageInfo2PageRange(newInfo);
            val currentInfo = Range(_pageIndex,_segmentCount);
            val currentPageRange = pageInfo2PageRange(currentInfo);
            if(newPageRange==currentPageRange){
                _segmentCount = newInfo.count;
                return this;
            }
        }

        _buffer?.close();
        // A new instance needs its own index array, so memberIndexes must support ICloneable and
        // return an IMutableArrayLong.
        val cloneable = memberIndexes as? ICloneable<*>?:throw NotSupportedException("$memberIndexes not support ICloneable.");
        val newMemberIndexes = cloneable.clone() as? IMutableArrayLong?:throw NotSupportedException("$memberIndexes clone() not override.");

        val newPages = pages.clone();

        return MinMutableListSegmentInfo(memberId,newMemberIndexes,newPages);
    }

    override fun close() {
        // Releases the mapped buffer first, then the index array and the pages.
        _buffer?.close();
        (memberIndexes as? Closeable)?.close();
        pages.close();
    }

    companion object{
        /**
         * The number of 8-byte entries this class places in one page when it counts pages.
         */
        private const val PageSegmentSize = 4096
        private const val LongByte = 8L
    }
}
