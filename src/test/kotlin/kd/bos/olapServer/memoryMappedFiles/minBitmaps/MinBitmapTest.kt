/*
 * Writes one value set into a file-backed `MinBitmap` that covers every segment form. It reopens
 * the files to extend and switch a segment, then inspects each segment's stored form through
 * `MinBitmapListSegmentFacade` and `MinArraySegment.create`. Finally it reads every value back
 * with `MinImmutableBitmap`. Segments are 256 longs wide: value index i falls in segment i / 256.
 */
package kd.bos.olapServer.memoryMappedFiles.minBitmaps

import java.nio.file.Path
import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.memoryMappedFiles.ListMetadata
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.ByteBufferResource
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class MinBitmapTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Segment 0 stays a bitmap, 1 becomes an inverted array, 2 an array, 3 a roaring array made
     * from an array, 4 a roaring array made from a bitmap; 5 is rewritten from before its front.
     */
    private fun expected(): LongArray {
        // Eight segments of 256 slots each; a slot left at 0 is never written.
        val values = LongArray(8 * 256)
        for (i in 0 until 256) values[i] = 0x0123456789ABCDEFL * (i + 1)
        // All ones except every 25th index, which holds the index itself.
        for (i in 256 until 512) values[i] = if (i % 25 == 0) i.toLong() else -1L
        for ((k, slot) in listOf(3, 50, 100, 150, 200).withIndex()) values[512 + slot] = 0x5555_5555_5555_5555L + k
        values[768 + 10] = 1L shl 5
        values[768 + 20] = Long.MIN_VALUE or 1L
        values[768 + 30] = 1L shl 40
        // 200 single-bit values in segment 4, slots 0 to 199.
        for (i in 0 until 200) values[1024 + i] = 1L shl (i % 64)
        // Slot 100 of segment 5 is written before slot 20, which is what rewrites the segment from
        // before its front.
        values[1280 + 100] = 0x7777L
        values[1280 + 20] = 0x1111L
        return values
    }

    private fun open(name: String, isReadOnly: Boolean = false) = ByteBufferResource(dir.resolve(name).toString(), isReadOnly)

    @Test
    fun everySegmentFormIsWrittenSwitchedAndReadBackFromFiles() {
        val values = expected()
        MinBitmap(ListMetadata(open("m.idx")), ListMetadata(open("m.dat"))).use { bitmap ->
            for (i in 0 until 1280) if (values[i] != 0L) bitmap.update(i, values[i])
            bitmap.update(1280 + 100, values[1280 + 100])
            bitmap.update(1280 + 20, values[1280 + 20])
            // Slot 1279 is the last slot of segment 4. Once segment 5 has been written, an update
            // to that earlier segment throws `NotSupportedException`.
            assertThrows<NotSupportedException> { bitmap.update(1279, 1L) }
            bitmap.force()
        }
        // Reopened for writing: the last segment grows, then a later one switches it to an array.
        MinBitmap(ListMetadata(open("m.idx")), ListMetadata(open("m.dat"))).use { bitmap ->
            assertEquals(0x7777L, bitmap[1280 + 100])
            bitmap.update(1280 + 120, 0x3333L)
            bitmap.update(7 * 256 + 1, 9L)
            bitmap.force()
        }
        values[1280 + 120] = 0x3333L
        values[7 * 256 + 1] = 9L

        ListMetadata(open("m.idx", true)).use { index ->
            ListMetadata(open("m.dat", true)).use { data ->
                val facade = MinBitmapListSegmentFacade(index)
                // A single scratch entry, overwritten for each segment by `fillSegmentEntry`.
                val entry = MinBitmapSegmentEntry(-1, false, 0, 0)
                val forms = (0..7).map { segmentIndex ->
                    facade.fillSegmentEntry(segmentIndex, entry)
                    when {
                        // No valid values means the segment was never written; segment 6 is
                        // expected to be empty here.
                        entry.validCount == 0 -> "none"
                        entry.isBitmap -> "bitmap"
                        else -> MinArraySegment.create(data.contentBuffer, entry.position).javaClass.simpleName
                    }
                }
                assertEquals(listOf("bitmap", "MinInvArraySegment", "MinArraySegment", "RoaringArraySegment",
                    "RoaringArraySegment", "MinArraySegment", "none", "bitmap"), forms)
            }
        }
        // Every one of the 2048 slots must match, zeros included.
        MinImmutableBitmap(ListMetadata(open("m.idx", true)), ListMetadata(open("m.dat", true))).use { bitmap ->
            assertArrayEquals(values, LongArray(values.size) { bitmap[it] })
            // An index far past the written segments reads as 0.
            assertEquals(0L, bitmap[100_000])
        }
    }
}
