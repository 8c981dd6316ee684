/*
 * Writes cube metadata as JSON straight into a root directory, fills the cubes through input row
 * writers, and takes a text snapshot of every cube before backing the root up. The tests restore
 * the backup through OlapWorkspace.recoveryOlap and CubeFactory.recovery and compare snapshots.
 * They also check that a damaged backup leaves no cube behind. The PER_CLASS lifecycle lets the
 * @BeforeAll method be non-static and share its fields with every test.
 */
package kd.bos.olapServer.backup

import java.io.DataInputStream
import java.io.File
import java.util.UUID
import kd.bos.olapServer.dataEntities.DimensionKeysBase
import kd.bos.olapServer.dataEntities.IMeasureValues
import kd.bos.olapServer.metadata.OlapMetadata
import kd.bos.olapServer.storages.CubeWorkspace
import kd.bos.olapServer.storages.OlapWorkspace
import kd.bos.olapServer.tools.CubeFactory
import kd.bos.olapServer.tools.Res
import org.decimal4j.immutable.Decimal6f
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.io.TempDir

/**
 * Backs up an OLAP root with two cubes, Sales (partitioned by Year, one partition above 65536
 * rows) and Stock, and recovers it.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class CubeBackupTest {
    private lateinit var dir: File

    private lateinit var backupPath: File
    private lateinit var expected: Map<String, String>

    /**
     * continuousData is true only for the rk format. Each member gets a fresh random UUID, and
     * since the snapshot records member IDs, a recovery must keep them.
     */
    private fun dimension(name: String, format: String, members: List<String>) = """{"name": "$name",
        "defaultMemberName": "", "continuousData": ${format == "rk"}, "dataFormat": "$format", "indexFormat": "mv3",
        "allowNull": false, "members": [${members.joinToString(",") { """{"name": "$it", "id": "${UUID.randomUUID()}"}""" }}]}"""

    /**
     * The partition entry is left out of the JSON when partition is null; otherwise the cube is
     * partitioned by that one dimension.
     */
    private fun cube(name: String, dimensions: List<String>, measures: List<String>, partition: String?) = """{"name": "$name",
        "dimensions": [${dimensions.joinToString(",")}],
        "measures": [${measures.joinToString(",") { """{"name": "$it", "dataType": "object", "allowNull": true, "dataFormat": "object", "isList": false}""" }}]
        ${partition?.let { """, "partition": {"type": "dimensionPartition.v1", "dimensions": ["$it"]}""" } ?: ""}}"""

    private fun write(workspace: CubeWorkspace, rows: Sequence<Pair<IntArray, Array<Any?>>>) {
        val cube = workspace.metadata
        workspace.createInputRowWriter(1).use { writer ->
            for ((keys, values) in rows) {
                // Each row's keys are member indexes given by dimension index, and its values are
                // given by measure index.
                writer.add(object : DimensionKeysBase(cube) {
                    override fun get(dimensionIndex: Int) = keys[dimensionIndex]
                }, object : IMeasureValues {
                    override val count get() = values.size
                    override fun get(measureIndex: Int) = values[measureIndex]
                })
            }
            // Forced before the writer closes, as key lists read back only the rows forced so far.
            writer.force()
        }
    }

    /** The cube's metadata, then per partition with rows its key, and each row's keys and values. */
    private fun read(workspace: CubeWorkspace): String {
        val cube = workspace.metadata
        val sb = StringBuilder("$cube ${cube.partition?.dimensions?.map { it.name }}\n")
        cube.dimensions.forEach { d -> sb.append(d.members.joinToString(",", "$d ", "\n") { "${it.name}:${it.ID}" }) }
        cube.measures.forEach { sb.append("$it\n") }
        for (sub in workspace.subWorkspaces) {
            if (sub.rowCount == 0) continue
            sb.append("partition ${BackupConstant.getPartitionKey(sub)}: ${sub.rowCount} rows\n")
            val dims = sub.metadata.dimensions
            // One key list per dimension, each indexed by row number within the partition.
            val keys = Array(dims.count) { sub.dataStorage.getOrCreateDimensionKey(dims[it]) }
            sub.dataStorage.createValuesList().use { values ->
                for (row in 0 until sub.rowCount) {
                    keys.joinTo(sb, ",") { it[row].toString() }
                    sb.append("=").append(values[row]).append('\n')
                }
            }
        }
        return sb.toString()
    }

    /**
     * The snapshot map is keyed by cube name, so comparisons do not depend on cube order.
     */
    private fun readAll(olap: OlapWorkspace) = olap.metadata.cubes.associate { it.name to read(olap.getCubeWorkspace(it.name)) }

    /**
     * An empty directory opens as a workspace with no cubes, which the recovery targets need.
     */
    private fun open(root: File) = OlapWorkspace(OlapMetadata.ReadFrom(root.path), root.path)

    @BeforeAll
    fun backup(@TempDir tempDir: File) {
        dir = tempDir
        val root = File(dir, "root").apply { mkdirs() }
        // index.json lists the cubes; each cube's metadata lives in <root>/<name>/cube.json.
        File(root, "index.json").writeText("""{"cubes": ["Sales", "Stock"]}""")
        File(root, "Sales").mkdirs()
        File(root, "Sales/cube.json").writeText(cube("Sales", listOf(
            dimension("Account", "dk", List(400) { "A$it" }),
            dimension("Entity", "dk", List(350) { "E$it" }),
            dimension("Year", "rk", listOf("FY1", "FY2"))), listOf("Amount", "Note"), "Year"))
        File(root, "Stock").mkdirs()
        File(root, "Stock/cube.json").writeText(cube("Stock", listOf(
            dimension("Item", "dk", List(30) { "I$it" }),
            dimension("Store", "rk", List(3) { "S$it" })), listOf("Qty"), null))
        backupPath = File(dir, "backup").apply { mkdirs() }
        val olap = open(root)
        try {
            // 66000 rows in partition FY1, so the first pass of KeysBackup copies 65536 of them.
            write(olap.getCubeWorkspace("Sales"), (0 until 66000).asSequence().map {
                // FY1 row i has Account i % 400 and Entity i / 400. Row 65999 gets Account 399 and
                // Entity 164, within the 350 entities. Amount is i divided by 7 as a Decimal6f,
                // and Note is null on every third row. The five FY2 rows get Account k, Entity 2k
                // and Amount -k.
                intArrayOf(it % 400, it / 400, 0) to arrayOf<Any?>(Decimal6f.valueOf(it.toLong()).divide(7L), if (it % 3 == 0) null else "n$it")
            } + (0 until 5).asSequence().map { intArrayOf(it, 2 * it, 1) to arrayOf<Any?>(Decimal6f.valueOf(-it.toLong()), "y$it") })
            // Stock row i has Item i % 30 and Store i / 30, so only stores S0 and S1 hold rows.
            write(olap.getCubeWorkspace("Stock"), (0 until 60).asSequence().map { intArrayOf(it % 30, it / 30) to arrayOf<Any?>(it.toLong()) })
            // The snapshot is taken before backupOlap, so every test compares against the data as
            // written.
            expected = readAll(olap)
            olap.backupOlap(backupPath.path)
        } finally {
            olap.close()
        }
    }

    @Test
    fun recoveryOlapRebuildsEveryCube() {
        val root = File(dir, "recovered").apply { mkdirs() }
        val olap = open(root)
        try {
            olap.recoveryOlap(backupPath.path)
            assertEquals(listOf("Sales", "Stock"), olap.metadata.cubes.map { it.name }.sorted())
            assertEquals(expected, readAll(olap))
            // A second recovery into the now non-empty workspace is refused with
            // OlapWorkspaceException_2.
            val ex = assertThrows(RuntimeException::class.java) { olap.recoveryOlap(backupPath.path) }
            assertEquals(Res.OlapWorkspaceException_2, ex.message)
        } finally {
            olap.close()
        }
    }

    @Test
    fun cubeFactoryRecoveryRebuildsOneCube() {
        val root = File(dir, "factory").apply { mkdirs() }
        // The backup file begins with an int, which recovery takes as its first argument; it then
        // reads the rest from the same stream.
        DataInputStream(File(backupPath, "Sales.backup").inputStream()).use {
            CubeFactory().recovery(it.readInt(), "Sales", root.path, it)
        }
        CubeWorkspace(File(root, "Sales").path).use { assertEquals(expected["Sales"], read(it)) }
    }

    @Test
    fun damagedBackupFailsAndLeavesNoCube() {
        val bytes = File(backupPath, "Sales.backup").readBytes()
        val damaged = File(dir, "damaged").apply { mkdirs() }
        // A changed byte in the content, and a stream cut short.
        val flipped = bytes.copyOf().also { it[it.size / 2] = (it[it.size / 2] + 1).toByte() }
        // The second content drops the last 100 bytes of the file.
        for (content in listOf(flipped, bytes.copyOf(bytes.size - 100))) {
            File(damaged, "Sales.backup").writeBytes(content)
            // The two contents differ in size, so each gets its own root.
            val root = File(dir, "root-${content.size}").apply { mkdirs() }
            val olap = open(root)
            try {
                assertThrows(Exception::class.java) { olap.recoveryOlap(damaged.path) }
                // Neither the open workspace nor the metadata read back from disk may list a cube,
                // and no Sales directory may remain.
                assertEquals(0, olap.metadata.cubes.count)
                assertFalse(File(root, "Sales").exists())
                assertTrue(OlapMetadata.ReadFrom(root.path).cubes.count == 0)
            } finally {
                olap.close()
            }
        }
    }
}
