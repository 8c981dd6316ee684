/*
 * Writes rows into a partitioned cube on disk, reopens it and reads everything back through
 * CubeFactory's read adapter. The tests cover partition placement, failed adds, updates and
 * observer events, and desensitization. withCube opens a fresh OlapWorkspace per call and closes
 * it, so each call sees only what earlier calls committed. cube.json lists Year, Account, Entity,
 * Period, but the metadata orders them Account, Entity, Year, Period, and keys are given in that
 * order. Rows come back per partition, keyed by the partition-local Account and Entity positions
 * only.
 */
package kd.bos.olapServer.storages

import java.io.File
import java.math.BigDecimal
import java.util.UUID

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

import kd.bos.olapServer.common.undefined
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.dataEntities.IMeasureValues
import kd.bos.olapServer.metadata.OlapMetadata
import kd.bos.olapServer.tools.CubeFactory
import kd.bos.olapServer.tools.CubeTool

class CubeRowsTest {
    @TempDir
    lateinit var root: File

    private val cubePath get() = File(root, "Sales").path

    /**
     * Entity uses rk with continuousData true; the others use dk. Member names are the dimension
     * name plus an index, e.g. Account0 to Account99.
     */
    private fun dimension(name: String, format: String, count: Int) = """{"name": "$name", "continuousData": ${format == "rk"},
        "dataFormat": "$format", "indexFormat": "mv3", "members": [${(0 until count).joinToString(",") { """{"name": "$name$it", "id": "${UUID.randomUUID()}"}""" }}]}"""

    /** Account (dk, 100 members), Entity (rk), partitioned on Year and Period; measures M1, M2. */
    private fun createRoot() {
        File(root, "index.json").writeText("""{"cubes": ["Sales"]}""")
        File(cubePath).mkdirs()
        File(cubePath, "cube.json").writeText("""{"name": "Sales", "dimensions": [${dimension("Year", "dk", 2)}, ${dimension("Account", "dk", 100)},
            ${dimension("Entity", "rk", 2)}, ${dimension("Period", "dk", 2)}],
            "measures": [{"name": "M1", "dataType": "object", "allowNull": true, "dataFormat": "object"},
                {"name": "M2", "dataType": "object", "allowNull": true, "dataFormat": "object"}],
            "partition": {"type": "dimensionPartition.v1", "dimensions": ["Year", "Period"]}}""")
    }

    /** Keys of the cube: Account, Entity, then the partition dimensions Year, Period. */
    private fun keys(vararg positions: Int) = object : IDimensionKeys {
        override val count get() = positions.size
        override fun get(dimensionIndex: Int) = positions[dimensionIndex]
    }

    private fun values(vararg values: Any?) = object : IMeasureValues {
        override val count get() = values.size
        override fun get(measureIndex: Int) = values[measureIndex]
    }

    private fun <T> withCube(action: (CubeWorkspace) -> T): T {
        val olap = OlapWorkspace(OlapMetadata.ReadFrom(root.path), root.path)
        try {
            return action(olap.getCubeWorkspace("Sales"))
        } finally {
            olap.close()
        }
    }

    /** Every row read through openCubeReadAdapter: partition key to (keys to values). */
    private fun readRows(): Map<String, Map<List<Int>, List<Any?>>> {
        CubeFactory().openCubeReadAdapter(cubePath).use { adapter ->
            assertEquals(listOf("Account", "Entity", "Year", "Period"), adapter.getMetadataReader().getCube().dimensions.map { it.name })
            return adapter.getPartitionReadAdapters().asSequence().associate { partition ->
                partition.use {
                    val rows = LinkedHashMap<List<Int>, List<Any?>>()
                    it.createDimensionKeysReader().use { reader ->
                        var row = 0
                        while (reader.next()) {
                            val v = it.getValues(row++)
                            rows[reader.current.toList()] = List(v.count) { i -> v[i] }
                        }
                    }
                    assertEquals(it.rowCount, rows.size)
                    it.partitionKey to rows
                }
            }
        }
    }

    /**
     * Dimensions 2 and 3 are Year and Period in metadata order; the returned position, as a
     * string, is the key readRows uses for that partition.
     */
    private fun partitionOf(ws: CubeWorkspace, year: Int, period: Int): Int {
        val cube = ws.metadata
        return ws.subWorkspaces.asSequence().filterIsInstance<PartitionCubeWorkspace>().first {
            it.partitionItem.getFixedMember(cube.dimensions[2]).position == year &&
                it.partitionItem.getFixedMember(cube.dimensions[3]).position == period
        }.partitionItem.position
    }

    private fun writeRows(ws: CubeWorkspace) {
        // After force, transaction 7 is the last committed one.
        val writer = ws.createInputRowWriter(7)
        // The first two rows land in the Year 0, Period 0 partition, and the third in Year 1,
        // Period 1, where undefined is read back as null.
        writer.add(keys(0, 0, 0, 0), values(null, "text"))
        writer.add(keys(1, 1, 0, 0), values(42, 7_000_000_000L))
        writer.add(keys(2, 0, 1, 1), values(BigDecimal("12.345"), undefined))
        // 200 rows in one partition: the key hash grows past its first sizes, the index past 64 rows.
        for (i in 0 until 200) writer.add(keys(i / 2, i % 2, 1, 0), values(i, "v$i"))
        writer.force()
        assertEquals(7, ws.transactionManager.lastCommittedTransactionId)
    }

    @Test
    fun rowsLandInTheirPartitionsAndComeBackAfterReopen() {
        createRoot()
        val p00 = withCube { ws ->
            writeRows(ws)
            val writer = ws.createInputRowWriter(8)
            // The key is held already: add fails and leaves the row as it was.
            val e = assertThrows<RuntimeException> { writer.add(keys(1, 1, 0, 0), values(1, 2)) }
            assertTrue(e.message!!.contains("at cube line:1"), e.message)
            assertThrows<IllegalArgumentException> { writer.add(keys(0, 0, 0), values(1, 2)) }
            partitionOf(ws, 0, 0)
        }
        val rows = readRows()
        // Only the three partitions that received rows are returned.
        assertEquals(3, rows.size)
        assertEquals(mapOf(listOf(0, 0) to listOf(null, "text"), listOf(1, 1) to listOf<Any?>(42, 7_000_000_000L)), rows[p00.toString()])
        val p10 = withCube { partitionOf(it, 1, 0) }
        assertEquals(200, rows[p10.toString()]!!.size)
        assertEquals(listOf(199, "v199"), rows[p10.toString()]!![listOf(99, 1)])
        assertTrue(rows.values.any { it == mapOf(listOf(2, 0) to listOf(BigDecimal("12.345"), null)) })
    }

    @Test
    fun updatesChangeOnlyTheValuesGivenAndReachTheObserver() {
        createRoot()
        withCube { writeRows(it) }
        val events = ArrayList<String>()
        withCube { ws ->
            val writer = ws.createInputRowWriter(9, null) { ctx ->
                object : ICubeDataObserver {
                    override fun onAdded(key: IDimensionKeys, value: IMeasureValues) {
                        events += "added ${ctx.partitionId} ${ctx.getKeyInPartition()} ${ctx.getIndex()}"
                    }
                    override fun onUpdated(key: IDimensionKeys, value: IMeasureValues) {
                        events += "updated ${ctx.partitionId} $key ${ctx.getIndex()}"
                    }
                    override fun onForcePartition() { events += "partition" }
                    override fun onForce() { events += "commit ${ctx.tid}" }
                }
            }
            val p00 = partitionOf(ws, 0, 0)
            val p10 = partitionOf(ws, 1, 0)
            // Every row of the 200 is found again by its key after the reopen.
            for (i in 0 until 200) assertFalse(writer.addOrUpdate(keys(i / 2, i % 2, 1, 0), values(undefined, undefined)))
            events.clear()
            // false means the key was found and updated; true means a new row, added here as index
            // 2 after rows 0 and 1.
            assertFalse(writer.addOrUpdate(keys(1, 1, 0, 0), values(undefined, "new")))
            assertTrue(writer.addOrUpdate(keys(2, 1, 0, 0), values(1.5, true)))
            // update takes either a packed row index or a partition and row. undefined keeps M2
            // "text"; null clears M2 of row 5, whose keys (2, 1) come from i = 5.
            writer.update(RowIndexUtil.getRowIndex(p00, 0), values(BigDecimal("3.5"), undefined))
            writer.update(p10, 5, values(undefined, null))
            // p00 holds rows 0 to 2 after the add, so row 3 is out of range, and 99999 names no
            // partition.
            assertThrows<IllegalArgumentException> { writer.update(p00, 3, values(1, 1)) }
            assertThrows<IllegalArgumentException> { writer.update(99999, 0, values(1, 1)) }
            writer.force()
            // Each change reports as it happens, followed by two partition events for the two
            // partitions changed, then the commit of transaction 9.
            assertEquals(listOf("updated $p00 [1,1] 1", "added $p00 [2,1] 2", "updated $p00 [0,0] 0", "updated $p10 [2,1] 5",
                "partition", "partition", "commit 9"), events)
        }
        val rows = readRows()
        // After the add, p00 is the only partition with three rows, and the 200-row one is p10.
        val p00 = rows.values.first { it.size == 3 }
        assertEquals(mapOf(listOf(0, 0) to listOf(BigDecimal("3.5"), "text"), listOf(1, 1) to listOf(42, "new"),
            listOf(2, 1) to listOf(1.5, true)), p00)
        assertEquals(listOf(5, null), rows.values.first { it.size == 200 }[listOf(2, 1)])
    }

    @Test
    fun desensitizationNullsEveryValueAndKeepsTheRows() {
        createRoot()
        withCube { writeRows(it) }
        CubeTool().databaseDesensitization(cubePath)
        // Desensitization leaves every heap*.yxw file empty, while all 203 keys remain and every
        // value reads as null.
        val heaps = root.walk().filter { it.name.startsWith("heap") && it.name.endsWith(".yxw") }.toList()
        assertTrue(heaps.isNotEmpty() && heaps.all { it.length() == 0L })
        val rows = readRows()
        assertEquals(203, rows.values.sumOf { it.size })
        assertTrue(rows.values.all { p -> p.values.all { it == listOf(null, null) } })
        assertTrue(rows.values.any { it.containsKey(listOf(2, 0)) })
    }
}
