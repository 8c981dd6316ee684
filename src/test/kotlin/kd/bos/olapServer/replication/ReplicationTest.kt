package kd.bos.olapServer.replication

import java.io.File
import java.net.ServerSocket
import java.util.UUID

import kd.bos.olapServer.common.undefined
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.dataEntities.IMeasureValues
import kd.bos.olapServer.metadata.OlapMetadata
import kd.bos.olapServer.storages.OlapWorkspace
import kd.bos.olapServer.storages.RedoCubeDataObserver
import kd.bos.olapServer.tools.CubeFactory
import kd.bos.olapServer.tools.CubeTool
import kd.bos.olapServer.tools.Res
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class ReplicationTest {
    @TempDir
    lateinit var dir: File

    @AfterEach
    fun closeReplication() = ReplicationManager.close()

    private fun root(name: String) = File(dir, name).also { root ->
        File(root, "Sales").mkdirs()
        File(root, "index.json").writeText("""{"cubes": ["Sales"]}""")
        fun dim(n: String, count: Int) = """{"name": "$n", "dataFormat": "dk", "indexFormat": "mv3", "members": [${
            (0 until count).joinToString(",") { """{"name": "$n$it", "id": "${UUID.randomUUID()}"}""" }}]}"""
        File(root, "Sales/cube.json").writeText("""{"name": "Sales", "dimensions": [${dim("Year", 2)}, ${dim("Account", 20)}],
            "measures": [{"name": "M1", "dataType": "object", "allowNull": true, "dataFormat": "object"}],
            "partition": {"type": "dimensionPartition.v1", "dimensions": ["Year"]}}""")
    }

    private fun olap(root: File) = OlapWorkspace(OlapMetadata.ReadFrom(root.path), root.path)

    private fun conf(name: String, port: Int, master: Boolean, slave: Boolean) = File(dir, name).also {
        it.mkdirs()
        File(it, "replication.xml").writeText("""<replication><node><vip>127.0.0.1</vip><port>$port</port>
            <backupPath>${File(dir, "backup").also { b -> b.mkdirs() }.path}</backupPath></node>
            <master><masterReplication>$master</masterReplication></master><slave><slaveReplication>$slave</slaveReplication></slave></replication>""")
    }.path

    private fun keys(account: Int, year: Int) = RedoDimensionKeys(intArrayOf(account, year))

    private fun values(v: Any?) = object : IMeasureValues {
        override val count = 1
        override fun get(measureIndex: Int) = v
    }

    /** Transaction tid: rows first..first+4 of each year, then account 0 of year 1 changed. */
    private fun write(olap: OlapWorkspace, tid: Long, first: Int, redo: LocalRedo?) {
        val cube = olap.getCubeWorkspace("Sales")
        val writer = if (redo == null) cube.createInputRowWriter(tid) else cube.createInputRowWriter(tid, null) { RedoCubeDataObserver(redo, it) }
        for (a in first until first + 5) for (y in 0..1) writer.add(keys(a, y), values("$tid-$a-$y"))
        writer.addOrUpdate(keys(0, 1), values(undefined))
        writer.addOrUpdate(keys(0, 1), values(tid))
        writer.force()
    }

    private fun rows(root: File): Set<String> = CubeFactory().openCubeReadAdapter(File(root, "Sales").path).use { adapter ->
        adapter.getPartitionReadAdapters().asSequence().flatMap { p ->
            p.use {
                val rows = ArrayList<String>()
                it.createDimensionKeysReader().use { reader ->
                    var row = 0
                    while (reader.next()) rows += "${it.partitionKey} ${reader.current.toList()} ${it.getValues(row++)[0]}"
                }
                rows
            }
        }.toSet()
    }

    @Test
    fun redoReplaysIntoACopyOfTheRootAsItWasAndThroughTheTool() {
        val source = root("source")
        val before = File(dir, "before").also { source.copyRecursively(it) }
        val again = File(dir, "again").also { source.copyRecursively(it) }
        val log = File(dir, "log").path
        val redo = LocalRedo(log)
        olap(source).also { write(it, 1, 0, redo); write(it, 2, 5, redo) }.close()
        redo.close()
        val expected = rows(source)
        assertEquals(20, expected.size)

        val olap = olap(before)
        ReplicationManager.init(olap, dir.path, ReplicationContext())
        ReplicationManager.replayRedo(ControlConfig(0, redo.endLSN), log)
        olap.close()
        assertEquals(expected, rows(before))

        CubeTool().transactionLogRedo(again.path, "Sales", "", log)
        assertEquals(expected, rows(again))

        // Replayed twice, the inserts hit rows already there.
        val twice = olap(before)
        ReplicationManager.init(twice, dir.path, ReplicationContext())
        val e = assertThrows<RuntimeException> { ReplicationManager.replayRedo(ControlConfig(0, redo.endLSN), log) }
        assertEquals(Res.ReplicationManagerException_1, e.message)
        twice.close()
    }

    @Test
    fun toolRebuildsFromABackupAndTheLogAfterIt() {
        val source = root("source")
        File(source, "id.seq").writeText("4") // the source's cube id differs from the target's first id
        val log = File(dir, "log").path
        val backup = File(dir, "cubeBackup").also { it.mkdirs() }
        val olap = olap(source)
        write(olap, 1, 0, null)
        olap.backupOlap(backup.path)
        LocalRedo(log).use { write(olap, 2, 5, it) }
        olap.close()

        val target = File(dir, "target").also { it.mkdirs() }
        CubeTool().transactionLogRedo(target.path, "Sales", File(backup, "Sales.backup").path, log)
        assertEquals(rows(source), rows(target))
    }

    @Test
    fun theSlaveEndsWithTheMastersRowsAndBackupsRecoverIntoAnEmptyRoot() {
        val port = ServerSocket(0).use { it.localPort }
        val masterRoot = root("master")
        val slaveRoot = root("slave")
        val master = olap(masterRoot)
        ReplicationManager.init(master, conf("masterConf", port, true, false), ReplicationContext())
        assertEquals(ReplicationStatus.Master, ReplicationManager.status)
        write(master, 1, 0, null)
        ReplicationManager.backupOlap(BackupType.Total)
        write(master, 2, 5, null)
        ReplicationManager.backupOlap(BackupType.Increment)

        val slaveOlap = olap(slaveRoot)
        val slave = ReplicationSlave(ReplicationConf.read(File(conf("slaveConf", port, false, true), "replication.xml")),
                slaveOlap, ReplicationContext())
        slave.start()
        val end = ReplicationManager.master.localRedo.endLSN
        val received = File(LocalRedo.folderOf(slaveRoot.path), LocalRedo.FILE_NAME)
        val deadline = System.currentTimeMillis() + 10_000
        while (received.length() < end && System.currentTimeMillis() < deadline) Thread.sleep(10)
        slave.close()
        slaveOlap.close()
        ReplicationManager.close()
        master.close()
        assertEquals(rows(masterRoot), rows(slaveRoot))
        assertEquals(20, rows(slaveRoot).size)

        val empty = File(dir, "empty").also { it.mkdirs() }
        val recovered = olap(empty)
        ReplicationManager.init(recovered, conf("noneConf", port, false, false), ReplicationContext())
        ReplicationManager.recoveryOlap(File(dir, "backup").path)
        recovered.close()
        assertEquals(rows(masterRoot), rows(empty))
    }

    @Test
    fun replicationRefusesMasterWithSlaveAndASlaveWithNoMaster() {
        val port = ServerSocket(0).use { it.localPort }
        val olap = olap(root("root"))
        val both = assertThrows<RuntimeException> { ReplicationManager.init(olap, conf("both", port, true, true), ReplicationContext()) }
        assertEquals(Res.ReplicationManagerException_2, both.message)
        assertThrows<java.net.ConnectException> { ReplicationManager.init(olap, conf("slave", port, false, true), ReplicationContext()) }
        assertTrue(!ReplicationManager.enableSlave)
        olap.close()
    }
}
