/*
 * Carves one growable byte buffer, reached through ListPageMetadata, into 32 KB pages and hands
 * out runs of consecutive pages as Range values of first page and page count. ListPageMetadata
 * tracks how many pages exist and which are free. allot reuses a free run before appending new
 * pages, while resize first tries to grow a run in place and otherwise moves it to a new run and
 * frees the old one. Appending enlarges the buffer in size steps through metadata.resize, and
 * getBuffer slices a run out of the current buffer.
 */
package kd.bos.olapServer.memoryMappedFiles.minBitmapsV3

import kd.bos.olapServer.collections.ICloneable
import kd.bos.olapServer.collections.IDataContainer
import kd.bos.olapServer.collections.Range
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBuffer

class MutableListPage : ICloneable<MutableListPage>, IDataContainer {
    constructor(metadata: ListPageMetadata) {
        this.metadata = metadata
        this._buffer = this.metadata.contentBuffer
    }

    private val metadata: ListPageMetadata

    private var _buffer: IByteBuffer
    /**
     * -1 marks the capacity as not yet read; the capacity getter reads it from _buffer and caches
     * it on first use.
     */
    private var _capacity = -1L

    private val capacity: Long
        get() {
            if (this._capacity < 0) { this._capacity = this._buffer.capacity }

            return _capacity
        }

    fun allot(): Range? {
        return allot(1)
    }

    fun allot(count: Int): Range? {
        require(1 <= count && count <= 65535) { "allot(${count})" }

        // A negative index means no free run of count pages exists, so new pages are appended
        // instead.
        var newPageIndex = this.metadata.tryGetContinuousFreePage(count)

        if (newPageIndex >= 0) {
            this.metadata.setUsingPage(newPageIndex, count)
            return Range(newPageIndex, count)
        }

        return addPage(count)
    }

    fun resize(pageRange: Range, addCount: Int = 1): Range? {

        var currentPageCount = pageRange.count
        var newPageCount = currentPageCount + addCount

        var reUsingPageIndex = pageRange.index + currentPageCount

        // A run that ends at the last page can grow by appending, since addPage places the new
        // pages at metadata.count, directly after it.
        if (reUsingPageIndex >= this.metadata.count && addPage(addCount) != null) {
            return Range(pageRange.index, newPageCount)
        }

        // Otherwise the pages right after the run are taken if they are free, keeping the same
        // start index.
        if (this.metadata.isFreePage(reUsingPageIndex, addCount)) {
            this.metadata.setUsingPage(reUsingPageIndex, addCount)
            return Range(pageRange.index, newPageCount)
        }

        // As a last resort a run of the full new size is allotted, the old contents are copied to
        // its start and the old pages are freed. Callers must then use the returned index.
        var newPageRange = this.allot(newPageCount) ?: return null
        require(newPageRange.count >= newPageCount)

        this.copyPage(pageRange, newPageRange.index)
        this.metadata.setFreePage(pageRange.index, currentPageCount)

        return newPageRange
    }

    private fun addPage(count: Int): Range? {
        require(1 <= count && count <= 65536) { "addPage(${count})}" }

        var newPageIndex = this.metadata.count
        var pageRange = Range(newPageIndex, count)

        var newPageCount = this.metadata.count + count

        // All pages must fit within Int.MAX_VALUE bytes. 65535 pages need 2147450880 bytes and
        // fit, while 65536 pages need 2147483648, so addPage returns null.
        var minSize = newPageCount.toLong() * PageByteSize
        if (minSize > this.capacity) {
            if (minSize > Int.MAX_VALUE) {
                return null
            }

            resizeCapacity(minSize)
        }

        this.metadata.setCount(newPageCount)

        return pageRange
    }

    private fun copyPage(pageRange: Range, targetPageIndex: Int) {
        var sourcePageIndex = pageRange.index
        var sourcePageCount = pageRange.count

        var count = this.metadata.count
        // The target run must end within the existing pages; source and target are copied inside
        // the same buffer.
        require(1 <= (targetPageIndex + sourcePageCount) && (targetPageIndex + sourcePageCount) <= count) { "copyPage($pageRange, ${targetPageIndex})" }

        this._buffer.copy(targetPageIndex * PageByteSize, this._buffer, sourcePageIndex * PageByteSize, sourcePageCount * PageByteSize)
    }

    private fun resizeCapacity(minSize: Long) {
        var newBytesSize = this.capacity

        if (newBytesSize < minSize) {
            // The buffer grows in steps: 256 KB, then 1 MB, 4 MB and 16 MB, and past that to the
            // next multiple of 16 MB above minSize. So 20 MB becomes (1 + 1) * 16 = 32 MB, and
            // exactly 32 MB becomes 48 MB.
            newBytesSize = if (minSize < KB_256) { KB_256 }
            else if (minSize < MB_1) { MB_1 }
            else if (minSize < MB_4) { MB_4 }
            else if (minSize < MB_16) { MB_16 }
            else {
                (minSize / MB_16 + 1) * MB_16
            }
            if (newBytesSize > Int.MAX_VALUE) { newBytesSize = Int.MAX_VALUE.toLong() }

            // metadata.resize returns the enlarged buffer, which replaces _buffer, and the cached
            // capacity is refreshed from it.
            this._buffer = this.metadata.resize(newBytesSize)
            this._capacity = this._buffer.capacity
        }
    }

    fun getBuffer(pageRange: Range) : IByteBuffer {
        var pageIndex = pageRange.index
        var pageCount = pageRange.count

        var count = this.metadata.count

        // The run must end at or before the current page count. The slice starts at pageIndex *
        // 32768 and is pageCount * 32768 bytes long.
        require(1 <= (pageIndex + pageCount) && (pageIndex + pageCount) <= count)

        return this._buffer.slice(pageIndex * PageByteSize, pageCount * PageByteSize)
    }

    fun releasePage(pageRange: Range) {
        var pageIndex = pageRange.index
        var pageCount = pageRange.count

        this.metadata.setFreePage(pageIndex, pageCount)
    }

    override fun clone(): MutableListPage {
        // If the cached capacity still equals the metadata's content size, this instance is
        // returned. Otherwise a new page over the same metadata re-reads contentBuffer.
        if (this.capacity == this.metadata.contentSize) { return this }

        return MutableListPage(this.metadata)
    }

    override fun close() {
        this.metadata.close()
    }

    override fun force() {
        this.metadata.force()
    }

    companion object {
        private const val PageByteSize =  32L * 1024

        private const val KB_256 = 256L * 1024    // 256K
        private const val MB_1 = 1024L * 1024     // 1MB
        private const val MB_4 = 4 * MB_1         // 4MB
        private const val MB_16 = 4 * MB_4        // 16MB
    }
}
