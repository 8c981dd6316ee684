/*
 * Drives OlapWorkspace over cubes that writeRoot puts in a temporary root. The tests cover lookup
 * by name and id, partition sub-workspaces, conversion of a plain cube.json on first open, and
 * refusal of unreadable metadata. They also cover the updateMetadata commands, stored ids,
 * free-space reporting and garbage collection. Most tests open from index.json and close in
 * finally. The last test swaps private state by reflection to feed chosen free-space readings,
 * then inspects the HealthReport entries among the access strategies.
 */
package kd.bos.olapServer.storages

import java.io.File
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

import kd.bos.olapServer.common.CommandTypes
import kd.bos.olapServer.metadata.OlapMetadata
import kd.bos.olapServer.metadata.builds.MemberBuilder
import kd.bos.olapServer.monitorReports.HealthReport
import kd.bos.olapServer.security.AccessStrategyCollection
import kd.bos.olapServer.security.PrivilegeType
import kd.bos.olapServer.tools.Res

class OlapWorkspaceTest {
    @TempDir
    lateinit var root: File

    private fun open() = OlapWorkspace(OlapMetadata.ReadFrom(root.path), root.path)

    @Test
    fun opensCubesWithTheirPartitions() {
        writeRoot(root, "Sales", "Plain")
        val olap = open()
        try {
            val sales = olap.getCubeWorkspace("Sales")
            // Names match regardless of case; unknown names or ids give null from the try forms,
            // and getCubeWorkspace throws instead.
            assertSame(sales, olap.tryGet("SALES"))
            assertSame(sales, olap.tryGetByCubeId(sales.cubeId))
            assertTrue(olap.contains("plain"))
            assertNull(olap.tryGet("Other"))
            assertNull(olap.tryGetByCubeId(-5))
            val e = assertThrows(RuntimeException::class.java) { olap.getCubeWorkspace("Other") }
            assertEquals(String.format(Res.OlapWorkspaceException_1, "Other"), e.message)

            // Year (2) x Period (3) partitions; their cube keeps Account only.
            val parts = sales.subWorkspaces.asSequence().toList()
            // 2 Year members times 3 Period members give 6 partitions, and the whole cube's
            // metadata moves both partition dimensions after Account.
            assertEquals(6, parts.size)
            val last = parts[5] as PartitionCubeWorkspace
            assertEquals(listOf("Account"), last.metadata.dimensions.map { it.name })
            assertEquals("Y1", last.partitionItem.getFixedMember(sales.metadata.dimensions["Year"]).name)
            assertEquals("P2", last.partitionItem.getFixedMember(sales.metadata.dimensions["Period"]).name)
            assertEquals(listOf("Account", "Year", "Period"), sales.metadata.dimensions.map { it.name })

            val plain = olap.getCubeWorkspace("Plain")
            assertTrue(plain.subWorkspaces.asSequence().single() is BasicCubeWorkspace)
            // Opening a plain cube writes these files, keeps the original as cube.json.old, and
            // rewrites cube.json to start with metadataVersion.
            for (name in listOf("cube.metaB", "cube.metaE", "cube.metaH", "cube.json.old")) {
                assertTrue(File(root, "Plain/$name").isFile, name)
            }
            assertTrue(File(root, "Plain/cube.json").readText().trim().startsWith("{\"metadataVersion\""))
        } finally {
            olap.close()
        }
        // A plain index.json got ids once; they stay on the next open.
        val ids = open().metadata.cubes.map { it.id }
        assertEquals(ids, open().metadata.cubes.map { it.id })
        assertEquals(2, ids.toSet().size)
    }

    @Test
    fun refusesNewerMetadataAndFolderWithoutCubeJson() {
        writeRoot(root, "Plain")
        val newer = "{\"metadataVersion\": \"9.1.0\"}"
        File(root, "Plain/cube.json").writeText(newer)
        // A cube.json carrying a newer metadataVersion is refused, with the message formatted from
        // Res.
        val e = assertThrows(RuntimeException::class.java) { open().getCubeWorkspace("Plain") }
        assertEquals(String.format(Res.MetadataXFileDatabaseException_1, "5.3", "9.1"), e.message)

        // Also once the metadata files exist.
        writeRoot(root, "Plain")
        CubeWorkspace(File(root, "Plain").path).close()
        File(root, "Plain/cube.json").writeText(newer)
        assertThrows(RuntimeException::class.java) { CubeWorkspace(File(root, "Plain").path) }

        File(root, "Empty").mkdirs()
        assertThrows(IllegalArgumentException::class.java) { CubeWorkspace(File(root, "Empty").path) }
    }

    @Test
    fun updatesMetadata() {
        writeRoot(root, "Sales")
        val olap = open()
        try {
            val sales = olap.getCubeWorkspace("Sales")
            // create: a cube added to index.json and its folder
            writeRoot(root, "Sales", "Plain")
            assertFalse(olap.contains("Plain"))
            olap.updateMetadata(CommandTypes.create, "Plain")
            assertEquals("Plain", olap.getCubeWorkspace("Plain").metadata.name)

            // alter: members saved through the metadata database, one writer after another
            IMetadataDatabase.readFrom(sales.cubeDataPath).use { db ->
                db.build()
                for (year in listOf("Y2", "Y3")) db.createWriterContext().use { ctx ->
                    ctx.cubeBuilder.dimensions.first { it.name == "Year" }.members.add(MemberBuilder().apply { name = year; id = UUID.randomUUID() })
                    ctx.save()
                }
            }
            olap.updateMetadata(CommandTypes.alter, "Sales")
            // Year now holds Y0 to Y3, so 4 x 3 = 12 partitions.
            assertEquals(4, sales.metadata.dimensions["Year"].members.count)
            assertEquals(12, sales.subWorkspaces.asSequence().count())

            // drop closes and removes it
            val plain = olap.getCubeWorkspace("Plain")
            // index.json no longer lists Plain; after the drop, the old Plain reference throws on
            // onMetadataUpdated.
            writeIndex(root, "Sales")
            olap.updateMetadata(CommandTypes.drop, "Plain")
            assertFalse(olap.contains("Plain"))
            assertThrows(IllegalArgumentException::class.java) { plain.onMetadataUpdated() }

            // repair and reload follow index.json
            writeIndex(root, "Sales", "Plain")
            // repair takes no cube name and brings Plain back from index.json, while the reload
            // keeps only the cubes index.json lists.
            olap.updateMetadata(CommandTypes.repair, null)
            assertTrue(olap.contains("Plain"))
            writeIndex(root, "Plain")
            olap.reloadOlapMetadata()
            assertEquals(listOf("Plain"), olap.metadata.cubes.map { it.name })

            val id = olap.assignNextId()
            // The counter is kept on disk: a fresh workspace hands out the number after the last
            // one assigned.
            assertEquals(id + 1, open().assignNextId())
        } finally {
            olap.close()
        }
    }

    @Test
    fun reportsFreeSpaceAndCollects() {
        writeRoot(root, "Plain")
        val olap = open()
        olap.getCubeWorkspace("Plain")
        try {
            // Free space is returned in megabytes and compared within 512.
            assertEquals((root.freeSpace / 1024 / 1024).toDouble(), olap.checkExecuteByFreeSpace().toDouble(), 512.0)
            val collected = CountDownLatch(1)
            // The listener releases the latch once collection runs; after close, startGC returns
            // false.
            olap.collecting.add { _, _ -> collected.countDown() }
            assertTrue(olap.startGC(1))
            assertTrue(collected.await(5, TimeUnit.SECONDS))
        } finally {
            olap.close()
        }
        assertFalse(olap.startGC(1))
    }

    @Test
    fun lowFreeSpaceDeniesPrivilegesThroughTheAccessStrategiesUntilItRecovers() {
        writeRoot(root, "Plain")
        val olap = open()
        var freeMb = 0L
        fun field(type: Class<*>, name: String) = type.getDeclaredField(name).apply { isAccessible = true }
        // Replaces the lazy delegate behind freeSpaceFile with a File reporting freeMb megabytes,
        // so each reading follows freeMb.
        field(OlapWorkspace::class.java, "freeSpaceFile\$delegate")
            .set(olap, lazyOf(object : File(root.path) { override fun getFreeSpace() = freeMb * 1024 * 1024 }))
        val lastReading = field(OlapWorkspace::class.java, "lastGetSpacePair")
        val strategies = field(AccessStrategyCollection::class.java, "_items").get(olap.accessStrategies) as List<*>
        fun denied(mb: Long): List<Int> {
            freeMb = mb
            // The last reading is made old enough to be read again.
            lastReading.set(olap, (lastReading.get(olap) as Pair<Long, Long>?)?.copy(first = 0L))
            olap.checkExecuteByFreeSpace()
            return strategies.filterIsInstance<HealthReport>().map { it.deniedPrivileges }
        }
        try {
            // At 1500 MB every privilege bit but Read and SingleCubeBackup is denied, and at 4000
            // MB only the four compute, recovery and total backup bits. At 60 x 1024 = 61440 MB no
            // HealthReport remains.
            assertEquals(listOf((PrivilegeType.Read.code or PrivilegeType.SingleCubeBackup.code).inv()), denied(1500))
            assertEquals(listOf(PrivilegeType.Compute.code or PrivilegeType.TotalRecovery.code or PrivilegeType.TotalBackup.code
                    or PrivilegeType.SingleCubeRecovery.code), denied(4000))
            assertEquals(emptyList<Int>(), denied(60 * 1024))
        } finally {
            olap.close()
        }
    }

    companion object {
        /**
         * For example, cubes "Sales" and "Plain" give {"cubes":["Sales","Plain"]}.
         */
        fun writeIndex(root: File, vararg cubes: String) {
            File(root, "index.json").writeText(cubes.joinToString(",", "{\"cubes\":[", "]}") { "\"$it\"" })
        }

        /**
         * index.json and the cubes: Account (A0..A2), Year (Y0, Y1), Period (P0..P2), measure FMONEY;
         * "Sales" is partitioned on Year and Period.
         */
        fun writeRoot(root: File, vararg cubes: String) {
            writeIndex(root, *cubes)
            fun dim(name: String, prefix: String, n: Int) = """{"name": "$name", "dataFormat": "dk", "indexFormat": "mv3",
                "members": [${(0 until n).joinToString(",") { """{"name": "$prefix$it", "id": "${UUID.randomUUID()}"}""" }}]}"""
            for (cube in cubes) {
                val folder = File(root, cube)
                // Skipping converted folders leaves an opened cube untouched, so tests can rewrite
                // index.json with new cubes while the existing ones stay as they are.
                if (File(folder, "cube.json.old").exists()) continue
                folder.mkdirs()
                // Only Sales is partitioned; the others keep all three dimensions in one
                // workspace.
                val partition = if (cube == "Sales") """, "partition": {"type": "dimensionPartition.v1", "dimensions": ["Year", "Period"]}""" else ""
                File(folder, "cube.json").writeText("""{"name": "$cube", "dimensions": [${dim("Year", "Y", 2)}, ${dim("Account", "A", 3)},
                    ${dim("Period", "P", 3)}], "measures": [{"name": "FMONEY", "dataType": "object", "dataFormat": "object"}]$partition}""")
            }
        }
    }
}
