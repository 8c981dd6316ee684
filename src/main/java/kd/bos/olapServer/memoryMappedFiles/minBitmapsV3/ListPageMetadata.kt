package kd.bos.olapServer.memoryMappedFiles.minBitmapsV3

import kd.bos.olapServer.memoryMappedFiles.FileHeadField
import kd.bos.olapServer.memoryMappedFiles.ListMetadata
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBufferResource

/**
 * The head of a MutableListPage file: the used page count (validCount) and one bit per page,
 * set while the page is free, for up to 65536 pages.
 */
class ListPageMetadata(byteResource: IByteBufferResource) : ListMetadata(byteResource, HeadItems) {

    class ListPageHeadFieldCollection : ListMetadata.ListHeadFieldCollection() {
        val freePageField: FileHeadField = emptyCountField.add(MaxPageCount / 8)

        override val lastField: FileHeadField
            get() = freePageField
    }

    fun setCount(value: Int) {
        require(value in 0..MaxPageCount)
        validCount = value
    }

    val contentSize: Long
        get() = contentBuffer.capacity

    private fun wordOffset(pageIndex: Int): Long = HeadItems.freePageField.offset + (pageIndex ushr 6) * 8L

    private fun isFree(pageIndex: Int): Boolean {
        return (fileHeadBuffer.getLong(wordOffset(pageIndex)) ushr (pageIndex and 63)) and 1L != 0L
    }

    private fun setFree(pageIndex: Int, count: Int, free: Boolean) {
        require(pageIndex >= 0 && count >= 0 && pageIndex + count <= MaxPageCount)
        for (i in pageIndex until pageIndex + count) {
            val offset = wordOffset(i)
            val word = fileHeadBuffer.getLong(offset)
            val bit = 1L shl (i and 63)
            fileHeadBuffer.putLong(offset, if (free) word or bit else word and bit.inv())
        }
    }

    /**
     * The first page of count free pages in a row among the used pages, or -1.
     */
    fun tryGetContinuousFreePage(count: Int): Int {
        var runStart = 0
        var runLength = 0
        for (i in 0 until this.count) {
            if (isFree(i)) {
                if (runLength == 0) runStart = i
                if (++runLength >= count) return runStart
            } else {
                runLength = 0
            }
        }
        return -1
    }

    /**
     * Whether count pages from pageIndex are all used pages marked free.
     */
    fun isFreePage(pageIndex: Int, count: Int): Boolean {
        if (pageIndex < 0 || pageIndex + count > this.count) return false
        for (i in pageIndex until pageIndex + count) {
            if (!isFree(i)) return false
        }
        return true
    }

    fun setUsingPage(pageIndex: Int, count: Int) = setFree(pageIndex, count, false)

    fun setFreePage(pageIndex: Int, count: Int) = setFree(pageIndex, count, true)

    companion object {
        private const val MaxPageCount = 65536

        private val HeadItems = ListPageHeadFieldCollection()
    }
}
