/*
 * Checks that `MutableHeapByte` stores byte arrays of any length at stable positions, survives
 * closing and reopening the file, and reuses freed space. Values up to the 254-byte read buffer
 * come back from `get` directly; longer values are fetched through `getMoreBytes`. The first
 * session adds, removes and updates values and forces the heap. The second session reopens the
 * file and reads every position back.
 */
package kd.bos.olapServer.memoryMappedFiles.dynamicData

import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class MutableHeapByteTest {
    @TempDir
    lateinit var dir: Path

    /**
     * `get` returns the length when the value fits the 254-byte buffer. Otherwise it returns a
     * negative value, which is then handed to `getMoreBytes` to fetch the whole value.
     */
    private fun read(heap: IImmutableHeapByte, position: Int): ByteArray {
        val buffer = ByteArray(254)
        val len = heap.get(position, buffer)
        return if (len >= 0) buffer.copyOf(len) else heap.getMoreBytes(len, buffer)
    }

    @Test
    fun valuesOfEveryLengthSurviveGrowthAndReopenAndFreedBlocksAreReused() {
        val file = dir.resolve("heap0.yxw").toString()
        // Lengths sit at and just past the 254-byte buffer and twice it, plus much larger ones.
        // Each value's bytes depend on its length, so a mix-up between two values is caught.
        val values = listOf(0, 1, 3, 254, 255, 508, 509, 5000, 100_000).map { n -> ByteArray(n) { (it * 7 + n).toByte() } }
        val positions = MutableHeapByte(HeapByteMetadata(file)).use { heap ->
            val positions = values.map { heap.add(it, it.size) }.toMutableList()
            // The first value, an empty array, is expected at position 1.
            assertEquals(1, positions[0])
            for (i in values.indices) assertArrayEquals(values[i], read(heap, positions[i]), "$i")

            val chained = heap.add(values[7], 5000)
            heap.remove(chained)
            // After a 5000-byte value is removed, adding one of the same size must land at the
            // freed position.
            assertEquals(chained, heap.add(values[7], 5000))
            val oneByte = positions[1]
            // Updating with 3 bytes where 1 was stored returns a new position, which replaces the
            // old one in `positions`.
            positions[1] = heap.update(oneByte, values[8], 3)
            // The 1-byte block freed by that update is reused by the next 1-byte add.
            assertEquals(oneByte, heap.add(values[1], 1))
            heap.force()
            positions
        }
        MutableHeapByte(HeapByteMetadata(file)).use { heap ->
            for (i in values.indices) {
                // Index 1 now holds the first 3 bytes of `values[8]`, the data written by the
                // update.
                assertArrayEquals(if (i == 1) values[8].copyOf(3) else values[i], read(heap, positions[i]), "$i")
            }
        }
    }
}
