package kd.bos.olapServer.memoryMappedFiles

import java.io.File
import java.nio.file.Path
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.ByteBufferResource
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.ByteBufferResourcePool
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBufferResource
import kd.bos.olapServer.memoryMappedFiles.dynamicData.HeapByteMetadata
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class MappedStorageTest {
    @TempDir
    lateinit var dir: Path

    private fun path(name: String) = dir.resolve(name).toString()

    @Test
    fun headValuesSurviveReopenAndTypesAreChecked() {
        ListMetadata(path("a.list")).use {
            it.start = 2; it.validCount = 5; it.emptyCount = 3; it.version = 7
            it.force()
        }
        ListMetadata(path("a.list"), isReadonly = true).use {
            assertEquals(listOf(2, 5, 3, 10, 6), listOf(it.start, it.validCount, it.emptyCount, it.count, it.last))
            assertEquals(7L, it.version)
        }
        HeapByteMetadata(path("heap0.yxw")).use {
            assertEquals(1, it.lastPosition)
            it.lastPosition = 4000
            it.setHeadFreeNodeByIndex(255, 77)
            it.force()
        }
        HeapByteMetadata(path("heap0.yxw")).use {
            assertEquals(4000, it.lastPosition)
            assertEquals(77, it.getHeadFreeNodeByIndex(255))
            assertEquals(0, it.getHeadFreeNodeByIndex(0))
        }
        assertThrows<IllegalArgumentException> { ListMetadata(path("heap0.yxw")) }
    }

    private fun arraysSurviveGrowthAndReopen(open: (String) -> IByteBufferResource) {
        val ints = MutableArrayInt(ArrayMetadata(open("ints")))
        val longs = MutableArrayLong(ArrayMetadata(open("longs")))
        ints.resize(10)
        longs.resize(10)
        for (i in 0 until 10) {
            ints[i] = i * 3
            longs[i] = i * 5_000_000_000L
        }
        // Past the first mapping: earlier entries stay.
        ints.resize(300_000)
        longs.resize(300_000)
        ints[299_999] = -8
        longs[299_999] = -9L
        assertEquals(27, ints[9])
        assertEquals(45_000_000_000L, longs[9])
        ints.force(); longs.force()
        ints.close(); longs.close()

        val ints2 = MutableArrayInt(ArrayMetadata(open("ints")))
        val longs2 = MutableArrayLong(ArrayMetadata(open("longs")))
        assertEquals(300_000, ints2.length)
        assertEquals(300_000, longs2.length)
        for (i in 0 until 10) {
            assertEquals(i * 3, ints2[i])
            assertEquals(i * 5_000_000_000L, longs2[i])
        }
        assertEquals(-8, ints2[299_999])
        assertEquals(-9L, longs2[299_999])
        assertEquals(0, ints2[200_000])
        ints2.fill(-1)
        assertEquals(-1, ints2[299_999])
        ints2.close(); longs2.close()
    }

    @Test
    fun arraysSurviveGrowthAndReopenOnFiles() {
        arraysSurviveGrowthAndReopen { ByteBufferResource(path(it), false) }
    }

    @Test
    fun arraysSurviveGrowthAndReopenInMappedMemory() {
        ByteBufferResourcePool().use { pool -> arraysSurviveGrowthAndReopen { pool.getOrCreate(it, false) } }
    }

    @Test
    fun aDeletedPathStartsEmptyAndOtherPathsKeepTheirOwnLayout() {
        ByteBufferResourcePool().use { pool ->
            val open = { name: String -> MutableArrayInt(ArrayMetadata(pool.getOrCreate(name, false))) }
            open("a").use { it.resize(100_000); it[99_999] = 5; it.force() }
            assertTrue(pool.exist("a"))
            pool.delete("a")
            assertFalse(pool.exist("a"))
            ListMetadata(pool.getOrCreate("b", false)).use { assertEquals(0, it.validCount) }
            open("a").use {
                assertEquals(0, it.length)
                it.resize(100_000)
                assertEquals(0, it[99_999])
            }
        }
    }

    @Test
    fun growingOneEntryAtATimeDoesNotDoubleEachTime() {
        MutableArrayLong(ArrayMetadata(ByteBufferResource(path("grow"), false))).use {
            for (i in 1..14) {
                it.resize(i)
                it[i - 1] = i.toLong()
            }
            it.force()
            assertEquals(14L, it[13])
        }
        assertTrue(File(path("grow")).length() <= 8192, "${File(path("grow")).length()}")
    }
}
