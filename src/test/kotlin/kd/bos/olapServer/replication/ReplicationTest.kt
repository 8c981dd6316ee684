/*
 * Runs replication end to end on temporary roots, each holding a "Sales" cube with a Year
 * dimension of 2 members and an Account dimension of 20. Rows are written inside transactions and
 * compared as sets of text lines read directly from the cube files. The tests cover replaying a
 * redo log into an untouched copy, rebuilding from a backup plus the log after it, a live master
 * and slave over a local socket, backups restored into an empty root, cube create/alter/drop
 * carried to the slave, a master turned slave, and a slave whose replay fails.
 * `ReplicationManager` holds global state, so it is closed after every test.
 */
package kd.bos.olapServer.replication

import java.io.DataInputStream
import java.io.File
import java.net.ServerSocket
import java.time.Duration
import java.util.UUID
import kotlin.concurrent.thread

import kd.bos.olapServer.common.CommandTypes
import kd.bos.olapServer.common.undefined
import kd.bos.olapServer.dataEntities.IMeasureValues
import kd.bos.olapServer.metadata.OlapMetadata
import kd.bos.olapServer.metadata.builds.MemberBuilder
import kd.bos.olapServer.metadata.builds.OlapMetadataBuilder
import kd.bos.olapServer.storages.IMetadataDatabase
import kd.bos.olapServer.storages.OlapWorkspace
import kd.bos.olapServer.storages.RedoCubeDataObserver
import kd.bos.olapServer.tools.CubeFactory
import kd.bos.olapServer.tools.CubeTool
import kd.bos.olapServer.tools.Res
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTimeoutPreemptively
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class ReplicationTest {
    @TempDir
    lateinit var dir: File

    @AfterEach
    fun closeReplication() = ReplicationManager.close()

    /**
     * A root with one "Sales" cube and an `index.json` that lists it.
     */
    private fun root(name: String) = File(dir, name).also { root ->
        cube(root, "Sales")
        File(root, "index.json").writeText("""{"cubes": ["Sales"]}""")
    }

    private fun cube(root: File, name: String) {
        File(root, name).mkdirs()
        // Dimension JSON with `count` members named name+index, each with a random id.
        fun dim(n: String, count: Int) = """{"name": "$n", "dataFormat": "dk", "indexFormat": "mv3", "members": [${
            (0 until count).joinToString(",") { """{"name": "$n$it", "id": "${UUID.randomUUID()}"}""" }}]}"""
        // Sales is partitioned by Year, so each year's rows are stored in their own partition; its
        // single measure is a nullable object.
        File(root, "$name/cube.json").writeText("""{"name": "$name", "dimensions": [${dim("Year", 2)}, ${dim("Account", 20)}],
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

    /**
     * Keys are given as account index, then year index.
     */
    private fun keys(account: Int, year: Int) = RedoDimensionKeys(intArrayOf(account, year))

    private fun values(v: Any?) = object : IMeasureValues {
        override val count = 1
        override fun get(measureIndex: Int) = v
    }

    /** Transaction tid: rows first..first+4 of each year, then account 0 of year 1 changed. */
    private fun write(olap: OlapWorkspace, tid: Long, first: Int, redo: LocalRedo?, name: String = "Sales") {
        val cube = olap.getCubeWorkspace(name)
        // With a redo log, every change also goes through `RedoCubeDataObserver` into that log;
        // without one, the plain writer is used.
        val writer = if (redo == null) cube.createInputRowWriter(tid) else cube.createInputRowWriter(tid, null) { RedoCubeDataObserver(redo, it) }
        // Writes 10 rows: accounts first to first+4 in both years, each valued "tid-account-year".
        for (a in first until first + 5) for (y in 0..1) writer.add(keys(a, y), values("$tid-$a-$y"))
        writer.addOrUpdate(keys(0, 1), values(undefined))
        // Account 0 of year 1 is set to `undefined` and then to the tid, so its final value is the
        // tid of the last write.
        writer.addOrUpdate(keys(0, 1), values(tid))
        writer.force()
    }

    /**
     * Reads every partition and renders each row as "partitionKey [keys] value". The row number
     * counts rows in reader order within the partition.
     */
    private fun rows(root: File, cube: String = "Sales"): Set<String> = CubeFactory().openCubeReadAdapter(File(root, cube).path).use { adapter ->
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

    /** Waits, 10 s at most, until root's redo log holds end bytes. */
    private fun awaitRedo(root: File, end: Long) {
        // Polls every 10 ms. On timeout it returns without failing, and the comparisons that
        // follow report the mismatch.
        val deadline = System.currentTimeMillis() + 10_000
        while (File(LocalRedo.folderOf(root.path), LocalRedo.FILE_NAME).length() < end && System.currentTimeMillis() < deadline) Thread.sleep(10)
    }

    /**
     * Edits the cube list in the root's `index.json` and saves it.
     */
    private fun index(root: File, change: MutableList<String>.() -> Unit) = OlapMetadataBuilder.readFrom(root.path).apply { cubes.change() }.save()

    @Test
    fun redoReplaysIntoACopyOfTheRootAsItWasAndThroughTheTool() {
        val source = root("source")
        // Both copies are taken before any write, so they hold the empty cube the log was recorded
        // against.
        val before = File(dir, "before").also { source.copyRecursively(it) }
        val again = File(dir, "again").also { source.copyRecursively(it) }
        val log = File(dir, "log").path
        val redo = LocalRedo(log)
        olap(source).also { write(it, 1, 0, redo); write(it, 2, 5, redo) }.close()
        redo.close()
        val expected = rows(source)
        // Accounts 0 to 9 in 2 years make 20 rows, account 0 of year 1 among them.
        assertEquals(20, expected.size)

        val olap = olap(before)
        ReplicationManager.init(olap, dir.path, ReplicationContext())
        // Replays the whole log, from LSN 0 to its end, through the manager.
        ReplicationManager.replayRedo(ControlConfig(0, redo.endLSN), log)
        olap.close()
        assertEquals(expected, rows(before))

        // The empty backup path replays the log onto the root's existing cube.
        CubeTool().transactionLogRedo(again.path, "Sales", "", log)
        assertEquals(expected, rows(again))

        // Replayed twice, the inserts hit rows already there.
        val twice = olap(before)
        ReplicationManager.init(twice, dir.path, ReplicationContext())
        // Replaying the inserts a second time must fail with `ReplicationManagerException_1`.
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
        // The backup holds transaction 1 only, and transaction 2 goes into the log afterwards.
        olap.backupOlap(backup.path)
        LocalRedo(log).use { write(olap, 2, 5, it) }
        olap.close()

        val target = File(dir, "target").also { it.mkdirs() }
        // The tool restores `Sales.backup` into an empty target and then replays the log.
        CubeTool().transactionLogRedo(target.path, "Sales", File(backup, "Sales.backup").path, log)
        assertEquals(rows(source), rows(target))
    }

    @Test
    fun theSlaveEndsWithTheMastersRowsAndBackupsRecoverIntoAnEmptyRoot() {
        // Opening and closing a socket on port 0 picks a free port for the master.
        val port = ServerSocket(0).use { it.localPort }
        val masterRoot = root("master")
        val slaveRoot = root("slave")
        val master = olap(masterRoot)
        ReplicationManager.init(master, conf("masterConf", port, true, false), ReplicationContext())
        assertEquals(ReplicationStatus.Master, ReplicationManager.status)
        write(master, 1, 0, null)
        // A total backup, then increments both with and without new writes, all under the shared
        // backup folder.
        ReplicationManager.backupOlap(BackupType.Total)
        ReplicationManager.backupOlap(BackupType.Increment) // nothing written since
        write(master, 2, 5, null)
        ReplicationManager.backupOlap(BackupType.Increment)
        ReplicationManager.backupOlap(BackupType.Increment) // nothing written since

        val slaveOlap = olap(slaveRoot)
        // The slave reads the XML file itself, while the manager's `init` is given the folder.
        val slave = ReplicationSlave(ReplicationConf.read(File(conf("slaveConf", port, false, true), "replication.xml")),
                slaveOlap, ReplicationContext())
        slave.start()
        // Waits until the slave's redo log is as long as the master's.
        awaitRedo(slaveRoot, ReplicationManager.master.localRedo.endLSN)
        slave.close()
        slaveOlap.close()
        ReplicationManager.close()
        master.close()
        assertEquals(rows(masterRoot), rows(slaveRoot))
        assertEquals(20, rows(slaveRoot).size)

        val empty = File(dir, "empty").also { it.mkdirs() }
        val recovered = olap(empty)
        ReplicationManager.init(recovered, conf("noneConf", port, false, false), ReplicationContext())
        // Rebuilds from the shared backup folder; failing to finish within 60 s fails the test.
        assertTimeoutPreemptively(Duration.ofSeconds(60)) { ReplicationManager.recoveryOlap(File(dir, "backup").path) }
        recovered.close()
        assertEquals(rows(masterRoot), rows(empty))
    }

    @Test
    fun metadataChangesReachTheSlaveAndAMasterTurnedSlaveConnectsOnceTheNewMasterIsUp() {
        val port = ServerSocket(0).use { it.localPort }
        val a = root("a")
        val b = root("b")
        val olapA = olap(a)
        val olapB = olap(b)
        ReplicationManager.init(olapA, conf("aConf", port, true, false), ReplicationContext())
        val bConf = ReplicationConf.read(File(conf("bConf", port, false, true), "replication.xml"))
        val slave = ReplicationSlave(bConf, olapB, ReplicationContext()).also { it.start() }
        write(olapA, 1, 0, null)
        // New created, given member Account20 and written to; Sales dropped, recovered from its backup and written to.
        cube(a, "New")
        index(a) { add("New") }
        // Each metadata step is announced to the workspace with its command type.
        olapA.updateMetadata(CommandTypes.create, "New")
        IMetadataDatabase.readFrom(File(a, "New").path).use { db ->
            db.createWriterContext().use { ctx ->
                ctx.cubeBuilder.dimensions.first { it.name == "Account" }.members.add(MemberBuilder().apply { name = "Account20"; id = UUID.randomUUID() })
                ctx.save()
            }
        }
        olapA.updateMetadata(CommandTypes.alter, "New")
        // Writes accounts 16 to 20, so index 20 needs the member added above.
        write(olapA, 2, 16, null, "New")
        val backups = File(dir, "cubes").also { it.mkdirs() }
        olapA.backupOlap(backups.path)
        index(a) { remove("Sales") }
        olapA.updateMetadata(CommandTypes.drop, "Sales")
        File(a, "Sales").deleteRecursively()
        // The backup stream starts with an int that is passed to `recovery` ahead of the rest of
        // the stream.
        DataInputStream(File(backups, "Sales.backup").inputStream()).use { CubeFactory().recovery(it.readInt(), "Sales", a.path, it) }
        index(a) { add("Sales") }
        olapA.updateMetadata(CommandTypes.create, "Sales")
        // After recovery, "Sales" is written to again, for accounts 5 to 9.
        write(olapA, 4, 5, null)
        awaitRedo(b, ReplicationManager.master.localRedo.endLSN)
        slave.close()
        // The added member has reached b.
        assertEquals(21, olapB.getCubeWorkspace("New").metadata.dimensions["Account"].members.count)

        // b becomes the master while a, switched to slave, is still trying to connect.
        var masterB: ReplicationMaster? = null
        // b's master starts 1.5 s later, so a, switched to slave, must keep retrying its
        // connection until b is up.
        val starter = thread { Thread.sleep(1500); masterB = ReplicationMaster(bConf, olapB, ReplicationContext()).also { it.start() } }
        ReplicationManager.masterToSlave()
        starter.join()
        assertTrue(ReplicationManager.enableSlave)
        // Writes accounts 5 to 9 to "New" through b's own redo log.
        write(olapB, 3, 5, masterB!!.localRedo, "New")
        awaitRedo(a, masterB!!.localRedo.endLSN)
        ReplicationManager.close()
        masterB!!.close()
        olapA.close()
        olapB.close()
        // "New" ends with 21 rows: accounts 16 to 20 and 5 to 9 in 2 years make 20, plus account 0
        // of year 1.
        assertEquals(21, rows(a, "New").size)
        for (cube in listOf("New", "Sales")) assertEquals(rows(a, cube), rows(b, cube))
    }

    @Test
    fun aSlaveThatFailsToReplayNeitherBacksUpNorSavesItsPosition() {
        val slaveRoot = File(dir, "slave").also { it.mkdirs() } // no cubes, so replaying a row fails
        File(slaveRoot, "index.json").writeText("""{"cubes": []}""")
        // The source workspace writes its redo straight into the slave's own redo folder, so the
        // slave has a log to replay.
        olap(root("source")).also { LocalRedo(LocalRedo.folderOf(slaveRoot.path)).use { redo -> write(it, 1, 0, redo) } }.close()
        val olap = olap(slaveRoot)
        ReplicationManager.init(olap, dir.path, ReplicationContext())
        // A bare listening socket gives the slave a port to point at, but nothing there answers as
        // a master.
        ServerSocket(0).use { master ->
            val slave = ReplicationSlave(ReplicationConf.read(File(conf("slaveConf", master.localPort, false, true), "replication.xml")),
                    olap, ReplicationContext())
            slave.start()
            // A total backup first replays the slave's log. The replay fails, so the backup fails
            // with the replication error.
            val e = assertThrows<RuntimeException> { slave.totalBackup() }
            assertEquals(Res.ReplicationManagerException_1, e.message)
            slave.close()
        }
        olap.close()
        // No replayed-position file is written after the failed replay.
        assertFalse(File(LocalRedo.folderOf(slaveRoot.path), LocalRedo.REPLAYED_FILE).exists())
    }
}
