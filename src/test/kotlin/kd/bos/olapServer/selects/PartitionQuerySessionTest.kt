/*
 * Runs queries against a small cube written to a temporary folder and checks the rows and row
 * indexes read back. Partitioned cubes are read through PartitionQuerySession over all partition
 * workspaces, and the unpartitioned cube through BasicQuerySession. open writes cube.json, opens a
 * CubeWorkspace and adds all six rows before returning. rowsOf maps each partition back to its
 * expected rows by comparing the partition's fixed P and Q members with the written positions. Two
 * tests also build the invalid-data bitmap from validDataRules and read which row bits it sets.
 */
package kd.bos.olapServer.selects

import com.fasterxml.jackson.core.JsonFactory
import java.io.File
import java.io.StringWriter
import java.util.UUID
import kd.bos.olapServer.computingEngine.batchTasks.SimpleRowKey
import kd.bos.olapServer.dataEntities.IMeasureValues
import kd.bos.olapServer.dataSources.DimensionFilterItem
import kd.bos.olapServer.metadata.InvalidDataMinBitmapBuilder
import kd.bos.olapServer.query.QueryBuilder
import kd.bos.olapServer.storages.BasicCubeWorkspace
import kd.bos.olapServer.storages.CubeWorkspace
import kd.bos.olapServer.storages.PartitionCubeWorkspace
import kd.bos.olapServer.storages.RowIndexUtil
import org.decimal4j.immutable.Decimal6f
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** A cube C(A, P, Q, measure M) partitioned on P and Q, rows in several partitions. */
class PartitionQuerySessionTest {
    private companion object {
        /**
         * Appended after the measures in cube.json; open uses it by default, splitting the cube on
         * P and Q into 2 x 2 partitions, while passing "" leaves it unpartitioned.
         */
        const val PQ = ""","partition":{"type":"dimensionPartition.v1","dimensions":["P","Q"]}"""
    }

    @TempDir
    lateinit var dir: File

    /** Member positions of A, P, Q and the value of M. */
    private val rows = listOf(
        intArrayOf(0, 0, 0) to "r0", intArrayOf(1, 0, 0) to 1, intArrayOf(2, 0, 1) to true,
        intArrayOf(0, 1, 0) to Decimal6f.valueOf(2.5), intArrayOf(1, 1, 1) to 7L, intArrayOf(2, 1, 1) to null)

    private fun dim(name: String, vararg members: String) = """{"name":"$name","dataFormat":"dk","indexFormat":"mv3",
        "members":[${members.joinToString(",") { """{"name":"$it","id":"${UUID.randomUUID()}"}""" }}]}"""

    private fun open(rules: String = "", partition: String = PQ): CubeWorkspace {
        val cubeDir = File(dir, "C").apply { mkdirs() }
        File(cubeDir, "cube.json").writeText("""{"name":"C","dimensions":[${dim("A", "a1", "a2", "a3")},
            ${dim("P", "p1", "p2")},${dim("Q", "q1", "q2")}],"measures":[{"name":"M","dataType":"object",
            "allowNull":true,"dataFormat":"object","isList":false}]
            $partition$rules}""")
        val ws = CubeWorkspace(cubeDir.path)
        // All rows go through one writer under transaction id 1 and are forced before the
        // workspace is returned; each row has one measure value, returned for any measure index.
        ws.createInputRowWriter(1).use { writer ->
            for ((keys, value) in rows) writer.add(SimpleRowKey(ws.metadata, keys), object : IMeasureValues {
                override val count = 1
                override fun get(measureIndex: Int) = value
            })
            writer.force()
        }
        return ws
    }

    private fun partitions(ws: CubeWorkspace) = ws.subWorkspaces.asSequence().map { it as PartitionCubeWorkspace }.toList()

    /** The rows of rows in partition, in the order they were written. */
    private fun rowsOf(ws: CubeWorkspace, partition: PartitionCubeWorkspace) = rows.filter { (keys, _) ->
        (1..2).all { partition.partitionItem.getFixedMember(ws.metadata.dimensions[it]).position == keys[it] }
    }

    @Test
    fun queriesMatchingRowsOfEveryPartition() {
        open().use { ws ->
            val cube = ws.metadata
            val subs = partitions(ws)
            val builder = QueryBuilder(cube)
            listOf("A", "P", "M").forEach { builder.addSelectField(it) }
            val query = builder.query
            query.includeRowIndexField = true
            // Only rows with Q at q1 survive: rows 0, 1 and 3 of the list. No q1 row has A at a3,
            // so the expected set is the same whether or not the item named "a" narrows A.
            query.filter = listOf(DimensionFilterItem("A", arrayOf("a1", "a2", "a3")),
                DimensionFilterItem("Q", arrayOf("q1")), DimensionFilterItem("a", arrayOf("A2", "a1")))
            // Finds the partition holding the written row with P at p and Q at q, then packs its
            // position with row number i; rows (0,0,0) and (1,0,0) are rows 0 and 1 of the p1,q1
            // partition.
            fun rowIndex(p: Int, q: Int, i: Int) = RowIndexUtil.getRowIndex(subs.first { sub ->
                rowsOf(ws, sub).any { it.first[1] == p && it.first[2] == q } }.partitionItem.position, i)
            // Each entry is A position, P position, M written as JSON, and row index; "r0" keeps
            // its quotes because it passes through the generator.
            val expected = setOf("0,0,\"r0\",${rowIndex(0, 0, 0)}", "1,0,1,${rowIndex(0, 0, 1)}", "0,1,2.5,${rowIndex(1, 0, 0)}")
            val actual = HashSet<String>()
            PartitionQuerySession(cube, query, subs.toTypedArray(), false).use { session ->
                session.createReader().use { reader ->
                    val f = reader.selectFields
                    while (reader.next()) {
                        val out = StringWriter()
                        JsonFactory().createGenerator(out).use { MeasureFieldWriter(f["M"] as IMeasureSelectField, it).write() }
                        actual.add("${f[0].currentValue},${f[1].currentValue},$out,${f["__rowIndex__"].currentValue}")
                    }
                }
            }
            assertEquals(expected, actual)

            // p3 is not a member of P, so the first next already returns false.
            query.filter = listOf(DimensionFilterItem("P", arrayOf("p3")))
            PartitionQuerySession(cube, query, subs.toTypedArray(), false).use { session ->
                assertFalse(session.createReader().use { it.next() })
            }
        }
    }

    @Test
    fun queriesAndMarksUnpartitionedCube() {
        // The q1 rule plus an empty partition setting give one sub-workspace holding all six rows
        // in written order, so a row's index equals its list position.
        open(""","validDataRules":{"Q":["q1"]}""", "").use { ws ->
            val sub = ws.subWorkspaces.next() as BasicCubeWorkspace
            val query = QueryBuilder(ws.metadata).apply { addSelectField("A"); addSelectField("M") }.query
            query.includeRowIndexField = true
            // P at p2 and A at a2 or a3 leave rows 4 and 5, printed as A position, M and row
            // index. The Q rule does not drop them, and row 5 prints its null value.
            query.filter = listOf(DimensionFilterItem("P", arrayOf("p2")), DimensionFilterItem("A", arrayOf("a2", "a3")))
            val actual = ArrayList<String>()
            BasicQuerySession(sub, query, false).use { session ->
                session.createReader().use { r -> while (r.next()) actual.add(r.selectFields.joinToString(",") { "${it.currentValue}" }) }
            }
            assertEquals(listOf("1,7,4", "2,null,5"), actual)
            InvalidDataMinBitmapBuilder(ws).build()
            // rows 2, 4 and 5 hold q2
            assertEquals(0b110100L, sub.resourcePool.invalidDataQueryBitmapPool.get(0).bitmap[0])
        }
    }

    @Test
    fun validDataRuleMarksExcludedRows() {
        // With A limited to a1 and a3, rows whose A is a2 (position 1) are expected to be marked,
        // counted by their index within each partition.
        open(""","validDataRules":{"A":["a1","a3"]}""").use { ws ->
            InvalidDataMinBitmapBuilder(ws).build()
            for (sub in partitions(ws)) {
                val expected = rowsOf(ws, sub).withIndex().filter { it.value.first[0] == 1 }.map { it.index }
                val pool = sub.resourcePool.invalidDataQueryBitmapPool
                val entry = pool.get(0)
                // Row i lives in word i / 64 at shift i % 64; for example, row 70 would be bit 6
                // of word 1.
                val marked = (0 until sub.rowCount).filter { entry.bitmap[it / 64] ushr (it % 64) and 1L == 1L }
                pool.release(entry)
                assertEquals(expected, marked, "partition ${sub.partitionItem.position}")
            }
        }
    }
}
