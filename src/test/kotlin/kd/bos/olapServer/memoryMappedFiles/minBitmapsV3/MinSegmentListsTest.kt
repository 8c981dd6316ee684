/*
 * Checks that the per-member segment-entry lists in `minBitmapsV3` persist through closing and
 * reopening. The paged variant (`MinMutableListSegmentInfo` over virtual pages) and the
 * single-page variant (`MinSingleMutableListSegmentInfo`) are both run through the same
 * write-and-read helper. In both, every member list shares one member-index array and one page
 * store, and entries are written through `MinMutableListSegmentFacade` and read through
 * `MinImmutableListSegmentFacade`. A separate test checks that `MutableMapMinSegment` keeps its
 * entries across a reopen.
 */
package kd.bos.olapServer.memoryMappedFiles.minBitmapsV3

import java.nio.file.Path
import kd.bos.olapServer.collections.IDataContainer
import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.memoryMappedFiles.ArrayMetadata
import kd.bos.olapServer.memoryMappedFiles.ListMetadata
import kd.bos.olapServer.memoryMappedFiles.MutableArrayInt
import kd.bos.olapServer.memoryMappedFiles.MutableArrayLong
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.ByteBufferResource
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.ByteBufferResourcePool
import kd.bos.olapServer.memoryMappedFiles.minBitmaps.IMutableListSegmentInfo
import kd.bos.olapServer.memoryMappedFiles.minBitmaps.MinBitmapSegmentEntry
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class MinSegmentListsTest {
    @TempDir
    lateinit var dir: Path

    private fun path(name: String) = dir.resolve(name).toString()

    /**
     * Member-index array in the file "members"; each call opens a new array over the same file.
     */
    private fun memberIndexes() = MutableArrayLong(ArrayMetadata(ByteBufferResource(path("members"), false)))

    /**
     * Entry text for member m at segment s, for example m = 1, s = 3 gives "49,false,3,4"
     * (position s·16+m, bitmap on even s, front-empty s % 200, valid s % 256 + 1).
     */
    private fun expected(memberId: Int, segmentIndex: Int) =
        "${segmentIndex * 16L + memberId},${segmentIndex % 2 == 0},${segmentIndex % 200},${segmentIndex % 256 + 1}"

    private fun read(list: IMutableListSegmentInfo, segmentIndex: Int): String {
        val entry = MinBitmapSegmentEntry(-1, false, 0, 0)
        // Reads through the immutable facade, while writes go through the mutable one.
        MinImmutableListSegmentFacade(list).fillSegmentEntry(segmentIndex, entry)
        return "${entry.position},${entry.isBitmap},${entry.frontEmptyCount},${entry.validCount}"
    }

    /**
     * Two members take turns past a page of 4096 entries, so their pages grow and move; five
     * members in all make memberIndexes grow one at a time.
     */
    private fun writeReopenAndRead(open: () -> (Int) -> IMutableListSegmentInfo) {
        // 4200 segments per member exceed the 4096-entry page mentioned in the doc comment.
        val count = 4200
        // `open()` builds a fresh shared index and page store, then maps member ids 0 to 4 to
        // their lists.
        val lists = (0 until 5).map(open())
        val facades = lists.map { MinMutableListSegmentFacade(it) }
        for (s in 0 until count) {
            for (m in 0 until 2) {
                // Members 0 and 1 are updated alternately at every segment.
                facades[m].update(s, MinBitmapSegmentEntry(s * 16L + m, s % 2 == 0, s % 200, s % 256 + 1))
            }
        }
        // Members 2 to 4 get one entry each, at segment index m.
        for (m in 2 until 5) facades[m].update(m, MinBitmapSegmentEntry(m * 16L + m, m % 2 == 0, m, m + 1))
        // Overwrites an earlier segment of member 0 with a different entry.
        facades[0].update(count - 2, MinBitmapSegmentEntry(1, true, 0, 256))
        // This update is expected to be refused; the reads below still expect the original entry
        // at count - 3.
        assertThrows<NotSupportedException> { facades[0].update(count - 3, MinBitmapSegmentEntry(1, true, 0, 1)) }
        facades.forEach { it.force() }
        // The lists are closed through `IDataContainer` after forcing, so the reopened lists see
        // every write.
        lists.forEach { (it as IDataContainer).close() }

        val reopened = (0 until 5).map(open())
        assertEquals("1,true,0,256", read(reopened[0], count - 2))
        for (m in 0 until 2) {
            // The count reported is the number of segments written, 4200.
            assertEquals(count, reopened[m].count)
            // Segment count - 2 is left out because member 0 overwrote it.
            for (s in 0 until count - 2) assertEquals(expected(m, s), read(reopened[m], s))
            assertEquals(expected(m, count - 1), read(reopened[m], count - 1))
            // A segment past the end reads as an empty entry: position -1, not a bitmap, 256
            // front-empty, 0 valid.
            assertEquals("-1,false,256,0", read(reopened[m], count))
        }
        for (m in 2 until 5) assertEquals(expected(m, m), read(reopened[m], m))
        reopened.forEach { (it as IDataContainer).close() }
    }

    @Test
    fun virtualPageListsInMappedMemorySurviveReopen() {
        // The pool is closed by `use` after both the write and the reopen have finished.
        ByteBufferResourcePool().use { pool ->
            writeReopenAndRead {
                val indexes = memberIndexes()
                // All five member lists share this page store and the index array above.
                val pages = MinMutableVirtualListPage(BigPageListProvider(pool, "pages"))
                ({ MinMutableListSegmentInfo(it, indexes, pages) })
            }
        }
    }

    @Test
    fun singlePageListsOnFilesSurviveReopen() {
        writeReopenAndRead {
            val indexes = memberIndexes()
            // All five lists share one single-page list in the file "pages".
            val page = MutableListPage(ListPageMetadata(ByteBufferResource(path("pages"), false)))
            ({ MinSingleMutableListSegmentInfo(it, indexes, page) })
        }
    }

    @Test
    fun segmentMapSurvivesReopen() {
        val types = MinSegmentType.values()
        // Opens buckets and entries over the same two files each time, so the second call reopens
        // what the first wrote.
        fun open() = Pair(MutableArrayInt(ArrayMetadata(ByteBufferResource(path("buckets"), false))), MutableListHashMapEntry(ListMetadata(path("entries"))))
        val (buckets, entries) = open()
        val map = MutableMapMinSegment(buckets, entries)
        for (i in 0 until 500) {
            // A new key returns a negative result encoding its entry index: entry i gives -i - 1.
            assertEquals(-i - 1, map.getOrAdd(MinSegmentMapKey(i / 10, i % 10), MinSegmentInfo(i * 8L, types[i % 5])))
        }
        // An existing key returns its index (3) and keeps its stored info: the read-back below
        // still expects position 24 for i = 3.
        assertEquals(3, map.getOrAdd(MinSegmentMapKey(0, 3), MinSegmentInfo(1, types[0])))
        buckets.force(); entries.force()
        buckets.close(); entries.close()

        val (buckets2, entries2) = open()
        val map2 = MutableMapMinSegment(buckets2, entries2)
        for (i in 0 until 500) {
            // `tryGet` takes the two parts of the key separately.
            val info = map2.tryGet(i / 10, i % 10)!!
            assertEquals(i * 8L, info.position)
            assertEquals(types[i % 5], info.type)
        }
        // Keys run from (0,0) to (49,9), so (50,0) was never added.
        assertNull(map2.tryGet(50, 0))
        buckets2.close(); entries2.close()
    }
}
