/*
 * Keeps one member's growable list of 8-byte segment entries inside pages borrowed from a shared
 * MutableListPage. memberIndexes stores, at the member's id, a Range converted to a Long that
 * holds the first page index and the entry count. The constructor reads that Range to slice the
 * member's pages, and each add writes the entry and then stores the updated Range back. Pages are
 * allotted on the first add and grown by one page each time the last page fills, which may move
 * them. clone either refreshes the count in place or rebuilds over cloned indexes and pages.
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

open class MinSingleMutableListSegmentInfo: IMutableListSegmentInfo, IDataContainer, ICloneable<MinSingleMutableListSegmentInfo> {
    constructor(memberId: Int, memberIndexes: IMutableArrayLong, page: MutableListPage) {
        // The member id is the position in memberIndexes, so it must be non-negative and below
        // 268435456.
        require(0 <= memberId && memberId < 268435456)

        this.memberId = memberId
        this.memberIndexes = memberIndexes
        this.page = page
        // Reads the stored Range once. As a side effect _segmentCount and _pageIndex are filled,
        // and the buffer stays null for a member with no entries.
        this._buffer = tryGetBuffer()
    }

    private val memberId: Int

    private val memberIndexes: IMutableArrayLong

    private val page: MutableListPage

    /**
     * Slice covering exactly the member's pages; it is null until the member has at least one
     * entry.
     */
    private var _buffer: IByteBuffer?
    private var  _segmentCount: Int = 0
    private var _pageIndex: Int = 0

    private fun tryGetBuffer(): IByteBuffer? {
        var info = tryGetPageInfo()

        this._segmentCount = info.count
        this._pageIndex = info.index

        return if (this._segmentCount == 0) null else this.page.getBuffer(pageInfo2PageRange(info))
    }

    private fun tryGetPageInfo(): Range {
        // A member id past the end of memberIndexes has never been written, so it is treated as
        // empty rather than read.
        return if (memberId >= memberIndexes.length) { Range.empty } else { Range.parseFromInt64(memberIndexes.get(memberId)) }
    }

    private fun pageInfo2PageRange(pageInfo: Range): Range {
        var segmentCount = pageInfo.count
        // Rounds the entry count up to whole pages of 4096 entries: 4096 entries give 1 page, 4097
        // give 4096 / 4096 + 1 = 2, and 0 gives 0.
        var pageCount =  if (segmentCount == 0) { 0 } else { (segmentCount - 1)  / PageSegmentSize + 1 }
        return Range(pageInfo.index, pageCount)
    }

    override fun set(index: Int, value: Long) {
        var buffer = this._buffer ?: throw IndexOutOfBoundsException("${index} out of bounds(0, ${this.count})")
        if (index >= this.count) { throw IndexOutOfBoundsException("${index} out of bounds(0, ${this.count})") }

        // Each entry occupies 8 bytes, so entry 5 sits at byte 40 of the slice.
        buffer.putLong(index * LongByte, value)
    }

    override fun add(value: Long): Int {
        var segmentCount = this._segmentCount
        // Caps the list at 4096 * 65535 entries, which keeps the page count within the 65535-page
        // limit that allot enforces.
        if (segmentCount >= PageSegmentSize * 65535) { throw IllegalArgumentException("add(${value}), segmentCount = ${segmentCount}") }

        var buffer : IByteBuffer
        if (this._buffer == null) {
            buffer = this.initMember()
        }
        else {
            // With a buffer present, the count is at least 1, so a multiple of 4096 means every
            // allotted page is full. For example, at 4096 entries the run grows from 1 to 2 pages
            // before entry 4096 is written at byte 32768.
            if (segmentCount % PageSegmentSize == 0) {
                buffer = this.resizePage()
            }
            else { buffer = this._buffer!! }
        }

        buffer.putLong(segmentCount * LongByte, value)

        this._segmentCount = segmentCount + 1
        // Stores the new count, and the page index that resizePage may have changed, in
        // memberIndexes so a later instance built over the same indexes finds the entry.
        this.memberIndexes.set(memberId, Range(this._pageIndex, this._segmentCount).toInt64())

        return segmentCount
    }

    private fun resizePage(): IByteBuffer {
        // page.resize may extend the run in place or copy it to a new run, so the returned index
        // replaces _pageIndex. A null result means there is no room and raises
        // NotSupportedException.
        var pageRange = this.page.resize(pageInfo2PageRange(Range(this._pageIndex, this._segmentCount))) ?: throw NotSupportedException()
        var buffer = this.page.getBuffer(pageRange)

        // The old slice is closed only after the new one exists, since it covers the pre-resize
        // page range.
        this._buffer?.close()
        this._buffer = buffer
        this._pageIndex = pageRange.index

        return buffer
    }

    private fun initMember(): IByteBuffer {
        var pageRange = this.page.allot() ?: throw NotSupportedException()
        var buffer = this.page.getBuffer(pageRange)

        this._buffer = buffer
        this._pageIndex = pageRange.index
        // Grows memberIndexes so the set in add can store this member's Range.
        if (memberId >= this.memberIndexes.length) {
            this.memberIndexes.resize(memberId + 1)
        }

        return buffer
    }

    override fun get(index: Int): Long {
        var buffer = this._buffer ?: throw IndexOutOfBoundsException("${index} out of bounds(0, ${this.count})")
        if (index >= this.count) { throw IndexOutOfBoundsException("${index} out of bounds(0, ${this.count})") }

        return buffer.getLong(index * LongByte)
    }

    override fun getSegmentIndex(index: Int): Int {
        var buffer = this._buffer ?: throw IndexOutOfBoundsException("${index} out of bounds(0, ${this.count})")
        if (index >= this.count) { throw IndexOutOfBoundsException("${index} out of bounds(0, ${this.count})") }

        // Reads the entry's first 2 bytes as a short at offset index * 8 and converts it with
        // toIntNoNegative.
        return toIntNoNegative(buffer.getShort((index shl 3).toLong()))
    }

    override fun getPosition(index: Int): Int {
        var buffer = this._buffer ?: throw IndexOutOfBoundsException("${index} out of bounds(0, ${this.count})")
        if (index >= this.count) { throw IndexOutOfBoundsException("${index} out of bounds(0, ${this.count})") }

        // The position is the int stored 2 bytes into the entry, passed through setFalse with 31
        // before it is returned.
        return setFalse(buffer.getInt(2L + (index shl 3)), 31)
    }

    override val count: Int get() {
        return this._segmentCount
    }

    override fun force() {
        (this.memberIndexes as? IDataContainer)?.force()
        this.page.force()
    }

    override fun clone(): MinSingleMutableListSegmentInfo {
        // When the pages recorded in memberIndexes are still the pages this instance slices, only
        // the entry count can differ. In that case the count is refreshed and this same instance
        // is returned instead of a copy.
        if (this._buffer != null) {
            var newInfo = tryGetPageInfo()
            var newPageRange = pageInfo2PageRange(newInfo)

            var currentInfo = Range(_pageIndex, _segmentCount)
            var currentPageRange = pageInfo2PageRange(currentInfo)

            if (newPageRange == currentPageRange) {
                _segmentCount = newInfo.count
                return this
            }
        }

        // Otherwise the current slice is closed and a new instance is built over clones of
        // memberIndexes and the page, and its constructor re-reads the Range. memberIndexes must
        // implement ICloneable, and its clone must be an IMutableArrayLong.
        this._buffer?.close()

        var cloneable = this.memberIndexes as? ICloneable<*> ?: throw NotSupportedException("${this.memberIndexes} not support ICloneable.")
        var newMemberIndexes = cloneable.clone() as? IMutableArrayLong ?: throw NotSupportedException("${this.memberIndexes} clone() not override.")
        var newPage = this.page.clone()

        return MinSingleMutableListSegmentInfo(memberId, newMemberIndexes, newPage)
    }

    override fun close() {
        this._buffer?.close()
        (this.memberIndexes as? Closeable)?.close()
        this.page.close()
    }

    companion object {
        /**
         * PageSegmentSize entries of LongByte bytes fill exactly one 32 KB page of MutableListPage
         * (4096 * 8 = 32768).
         */
        private const val PageSegmentSize = 4096

        private const val LongByte = 8L
    }
}
