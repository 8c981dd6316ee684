/*
 * Checks that file-backed `MutableArrayInt` and `MutableArrayLong` keep their contents when they
 * grow well past their initial size and when they are closed and reopened from the same files.
 * Each array sits on `ArrayMetadata` over a writable `ByteBufferResource`. Writes are forced and
 * the arrays closed before the files are opened again.
 */
package kd.bos.olapServer.memoryMappedFiles

import java.nio.file.Path
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.ByteBufferResource
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class MappedStorageTest {
    @TempDir
    lateinit var dir: Path

    /**
     * The second argument `false` opens the resource writable; every array here is mutated.
     */
    private fun open(name: String) = ByteBufferResource(dir.resolve(name).toString(), false)

    @Test
    fun arraysSurviveGrowthAndReopenOnFiles() {
        val ints = MutableArrayInt(ArrayMetadata(open("ints")))
        val longs = MutableArrayLong(ArrayMetadata(open("longs")))
        ints.resize(10)
        longs.resize(10)
        for (i in 0 until 10) {
            ints[i] = i * 3
            // `i * 5_000_000_000L` exceeds the Int range from i = 1 on, so the long array must
            // keep all 64 bits (i = 9 gives 45_000_000_000).
            longs[i] = i * 5_000_000_000L
        }
        // Past the first mapping: earlier entries stay.
        ints.resize(300_000)
        longs.resize(300_000)
        ints[299_999] = -8
        longs[299_999] = -9L
        // Entry 9 was written as 9 * 3 = 27 before the resize and must survive it.
        assertEquals(27, ints[9])
        assertEquals(45_000_000_000L, longs[9])
        // Forcing before closing makes the reopened arrays see every write.
        ints.force(); longs.force()
        ints.close(); longs.close()

        val ints2 = MutableArrayInt(ArrayMetadata(open("ints")))
        val longs2 = MutableArrayLong(ArrayMetadata(open("longs")))
        // The length set by the last `resize` is stored in the file and read back on reopen.
        assertEquals(300_000, ints2.length)
        assertEquals(300_000, longs2.length)
        for (i in 0 until 10) {
            assertEquals(i * 3, ints2[i])
            assertEquals(i * 5_000_000_000L, longs2[i])
        }
        assertEquals(-8, ints2[299_999])
        assertEquals(-9L, longs2[299_999])
        // A slot that was grown into but never written reads as 0.
        assertEquals(0, ints2[200_000])
        // `fill` overwrites the whole array, including the slot last set to -8.
        ints2.fill(-1)
        assertEquals(-1, ints2[299_999])
        ints2.close(); longs2.close()
    }
}
