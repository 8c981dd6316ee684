/*
 * Checks the local redo log. `LocalRedo` writes records into fixed pages in one file, and
 * `ReadedRedoFile` reads them back page by page from the LSN range given by `SlaveLSNContext`,
 * advancing its `nextReadPage`. The tests cover the round trip of each record kind and value type,
 * page boundaries, a reader that waits for a page to be fully written, and a metadata (DDL) record
 * too large for one page that is split and joined back together.
 */
package kd.bos.olapServer.replication

import java.io.File
import java.math.BigDecimal

import kd.bos.olapServer.common.CommandTypes
import kd.bos.olapServer.common.undefined
import kd.bos.olapServer.dataEntities.IMeasureValues
import kd.bos.olapServer.transactions.TransactionStatus
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class LocalRedoTest {
    @TempDir
    lateinit var dir: File

    /**
     * Adapts a fixed argument list to `IMeasureValues`.
     */
    private fun values(vararg v: Any?) = object : IMeasureValues {
        override val count = v.size
        override fun get(measureIndex: Int) = v[measureIndex]
    }

    /**
     * Collects each page's LSN and its records. `use` closes the file even when reading stops
     * early.
     */
    private fun readAll(path: String, context: SlaveLSNContext): List<Pair<Long, List<IRedoRecord>>> =
            ReadedRedoFile(path, context).use { file -> file.asSequence().map { it.pageLSN to it.asSequence().toList() }.toList() }

    @Test
    fun recordsComeBackPageByPageFromTheContextsPosition() {
        val path = File(dir, "redo").path
        val redo = LocalRedo(path)
        // Arguments are tid 7 then cube id 3, as the insert check "3 7 1" below confirms.
        redo.addTranStatusRecord(7, 3, TransactionStatus.Active)
        redo.addInsertRecord(7, 3, 1, RedoDimensionKeys(intArrayOf(4, 0, 2)),
                values(undefined, null, 5, 6L, 1.5, true, "s", BigDecimal("1.25")))
        // `forceMerge` ends the first page, so the `endLSN` read next is where the second page
        // starts.
        redo.forceMerge()
        val secondPage = redo.endLSN
        redo.addUpdateRecord(7, 3, 1, 9, values(8))
        redo.addTranStatusRecord(7, 3, TransactionStatus.Committed)
        redo.flushSyncSlaves()
        // Called twice with nothing written in between; the read below still sees exactly two
        // pages.
        redo.flushSyncSlaves()
        redo.close()
        val end = File(path, LocalRedo.FILE_NAME).length()
        // A reopened log takes the file length as its end LSN.
        assertEquals(end, LocalRedo(path).use { it.endLSN })

        val context = SlaveLSNContext(0, Long.MAX_VALUE)
        val pages = readAll(path, context)
        assertEquals(listOf(0L, secondPage), pages.map { it.first })
        // After reading everything, the context points at the end of the file.
        assertEquals(end, context.nextReadPage)
        val records = pages.flatMap { it.second }
        assertEquals(listOf(RedoType.TRANSTATUS, RedoType.INSERT, RedoType.UPDATE, RedoType.TRANSTATUS), records.map { it.redoType })
        val insert = records[1] as RedoDataRecord
        assertEquals("3 7 1", "${insert.cubeId} ${insert.tid} ${insert.partitionId}")
        assertEquals("[4,0,2]", insert.keys.toString())
        // `undefined` must come back as the same marker object, not an equal copy.
        assertSame(undefined, insert.values!![0])
        assertEquals(listOf(null, 5, 6L, 1.5, true, "s", BigDecimal("1.25")), (1..7).map { insert.values!![it] })
        val update = records[2] as RedoDataRecord
        // The update record keeps its index (9) and single value (8).
        assertEquals(listOf(9, 8), listOf(update.index, update.values!![0]))

        // Starting at the second page's LSN skips the first page.
        assertEquals(listOf(secondPage), readAll(path, SlaveLSNContext(secondPage, Long.MAX_VALUE)).map { it.first })
        // The upper bound `secondPage` excludes the page that starts there.
        assertEquals(listOf(0L), readAll(path, SlaveLSNContext(0, secondPage)).map { it.first })
    }

    @Test
    fun aPageNotWhollyWrittenIsReadOnceItIs() {
        val path = File(dir, "redo").path
        // With no log file yet, the reader has nothing to return.
        assertFalse(ReadedRedoFile(path, SlaveLSNContext(0, Long.MAX_VALUE)).hasNext())
        LocalRedo(path).use { it.addTranStatusRecord(1, 1, TransactionStatus.Active) }
        val bytes = File(path, LocalRedo.FILE_NAME).readBytes()
        val copy = File(dir, "copy").also { it.mkdirs() }
        val copyFile = File(copy, LocalRedo.FILE_NAME)
        val context = SlaveLSNContext(0, Long.MAX_VALUE)
        ReadedRedoFile(copy.path, context).use { file ->
            copyFile.writeBytes(bytes.copyOf(2))
            assertFalse(file.hasNext())
            // One byte short of the full page still counts as incomplete.
            copyFile.writeBytes(bytes.copyOf(bytes.size - 1))
            assertFalse(file.hasNext())
            copyFile.appendBytes(bytes.copyOfRange(bytes.size - 1, bytes.size))
            // Once the last byte is there, the same open reader sees the page.
            assertTrue(file.hasNext())
            // The outer `next()` gives the page and the inner one its first record.
            assertEquals(RedoType.TRANSTATUS, file.next().next().redoType)
            assertFalse(file.hasNext())
        }
        // The context has moved past the single page to the end of the file.
        assertEquals(bytes.size.toLong(), context.nextReadPage)
    }

    @Test
    fun aLargeMetadataChangeIsSplitAndJoined() {
        val root = File(dir, "root").also { File(it, "c").mkdirs() }
        File(root, "index.json").writeText("""{"cubes":["c"]}""")
        // `cube.json` is twice the page size, so the DDL record cannot fit in one page.
        val big = ByteArray(LocalRedo.PAGE_SIZE * 2) { it.toByte() }
        File(root, "c/cube.json").writeBytes(big)
        File(root, "c/data.bin").writeText("rows")
        val path = File(dir, "redo").path
        // Logs a create of cube "c", which reads the cube's files under `root`.
        LocalRedo(path).use { it.addDDLRecord(root.path, 0, CommandTypes.create, "c") }

        val parts = readAll(path, SlaveLSNContext(0, Long.MAX_VALUE)).flatMap { it.second }.map { it as IDDLRecord }
        // The record is split into three parts, and only the last is marked as the end of the DDL.
        assertEquals(listOf(false, false, true), parts.map { it.isEofDDL() })
        // Each part is consolidated onto the running result, starting from the first part.
        val joined = parts.drop(1).fold(parts[0]) { previous, part -> part.consolidate(previous) } as DDLRecord
        assertEquals(CommandTypes.create, joined.action)
        // Joining loses no bytes: the joined data is as long as all parts together.
        assertEquals(parts.sumOf { (it as DDLRecord).data.size }, joined.data.size)
        assertTrue(joined.isEofDDL())
    }
}
