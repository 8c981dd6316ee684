package kd.bos.olapServer.replication

import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import kotlin.concurrent.thread

import kd.bos.olapServer.storages.OlapWorkspace
import kd.bos.olapServer.tools.Res

/**
 * Connects to the master at vip:port, appends the redo it sends to the root's redo log (so LSNs
 * are the master's) and replays it from where the last run stopped.
 */
class ReplicationSlave(private val conf: ReplicationConf, private val olap: OlapWorkspace,
                       context: ReplicationContext) : IReplicationSlave {
    private val redoPath = LocalRedo.folderOf(olap.rootPath)
    private var socket = Socket()
    private var receiver: Thread? = null
    private var coordinator: ReplayCoordinator? = null
    private var lsnContext: SlaveLSNContext? = null

    /** Fails when no master answers; each try connects a new socket. */
    fun start() {
        val file = File(redoPath, LocalRedo.FILE_NAME).also { it.parentFile.mkdirs() }
        socket = Socket()
        try {
            socket.connect(InetSocketAddress(conf.get_node().getVip(), conf.get_node().port), CONNECT_TIMEOUT)
        } catch (e: IOException) {
            socket.close()
            throw e
        }
        DataOutputStream(socket.getOutputStream()).also { it.writeLong(file.length()); it.flush() }
        receiver = thread(isDaemon = true, name = "replicationSlave") {
            try {
                FileOutputStream(file, true).use { socket.getInputStream().copyTo(it) }
            } catch (e: IOException) {
                if (!socket.isClosed) ReplicationManager.logger.warn { "master: ${e.message}" }
            }
        }
        val replayed = File(redoPath, LocalRedo.REPLAYED_FILE).takeIf { it.exists() }?.readText()?.trim()?.toLong() ?: 0L
        val context = SlaveLSNContext(replayed, Long.MAX_VALUE).also { lsnContext = it }
        coordinator = ReplayCoordinator(olap, context, redoPath, TimeStatQueue()).also { it.start() }
        ReplicationManager.status = ReplicationStatus.Slave
    }

    /** The LSN replayed up to, once the redo received by now is replayed; throws after a replay error. */
    private fun replayedLSN(): Long {
        val coordinator = coordinator!!
        val received = File(redoPath, LocalRedo.FILE_NAME).length()
        while (!coordinator.isError() && (lsnContext!!.nextReadPage < received || !coordinator.isFinished().get() ||
                        olap.loadedWorkspaces.any { it.ReplayRedo.recordQueue.isNotEmpty() })) {
            Thread.sleep(10)
        }
        if (coordinator.isError()) throw Res.getRuntimeException(Res.ReplicationManagerException_1)
        return lsnContext!!.nextReadPage
    }

    override fun totalBackup() {
        OlapBackupRecover.totalBackup(olap, conf.get_node().backupPath, replayedLSN())
    }

    override fun incrementBackup() {
        OlapBackupRecover.incrementBackup(redoPath, conf.get_node().backupPath, replayedLSN())
    }

    /** Replays the redo received so far, then stops; after a replay error the saved position stays. */
    override fun close() {
        socket.close()
        receiver?.join()
        val coordinator = coordinator ?: return
        runCatching { replayedLSN() }
        coordinator.close()
        if (!coordinator.isError()) File(redoPath, LocalRedo.REPLAYED_FILE).writeText(lsnContext!!.nextReadPage.toString())
    }

    private companion object {
        const val CONNECT_TIMEOUT = 3000
    }
}
