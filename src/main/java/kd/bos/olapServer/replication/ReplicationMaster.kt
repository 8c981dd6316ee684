/*
 * Streams the root's redo log to slaves over TCP. start binds the socket, opens LocalRedo and
 * starts a daemon acceptor that gives each slave a daemon thread running serve. close stops them
 * all through the shared closed flag and saves endLSN as the replayed position. start must come
 * first, since it sets server and localRedo.
 */
package kd.bos.olapServer.replication

import java.io.DataInputStream
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.channels.Channels
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

import kd.bos.olapServer.storages.OlapWorkspace

/**
 * Writes the cubes' changes to the root's LocalRedo and serves it on the configured port: a slave
 * sends the LSN it has the redo up to and is sent every page from there on as it is written.
 */
class ReplicationMaster(private val conf: ReplicationConf, private val olap: OlapWorkspace,
                        context: ReplicationContext) : IReplicationMaster {
    override lateinit var localRedo: LocalRedo
        private set
    private lateinit var server: ServerSocket
    /**
     * Sockets of connected slaves, shared by the acceptor, the serve threads and close.
     */
    private val slaves = CopyOnWriteArrayList<Socket>()
    private var acceptor: Thread? = null

    @Volatile
    private var closed = false

    fun start() {
        val vip = InetAddress.getByName(conf.get_node().getVip())
        server = ServerSocket(conf.get_node().port, 50, vip.takeIf { it.isLoopbackAddress })
        localRedo = LocalRedo(LocalRedo.folderOf(olap.rootPath))
        acceptor = thread(isDaemon = true, name = "replicationMaster") {
            while (!closed) {
                val socket = try { server.accept() } catch (e: IOException) { break }
                slaves.add(socket)
                thread(isDaemon = true, name = "replicationMaster-${socket.remoteSocketAddress}") { serve(socket) }
            }
        }
        ReplicationManager.status = ReplicationStatus.Master
    }

    private fun serve(socket: Socket) {
        try {
            socket.use {
                // The LSN is a byte offset into the redo file: the slave sends its file length,
                // and transferTo reads from that position.
                var lsn = DataInputStream(socket.getInputStream()).readLong()
                val out = Channels.newChannel(socket.getOutputStream())
                RandomAccessFile(File(localRedo.path, LocalRedo.FILE_NAME), "r").use { file ->
                    while (!closed) {
                        val end = localRedo.endLSN
                        // A slave that is ahead of the master ends the connection, and the
                        // IOException is logged below.
                        if (lsn > end) throw IOException("The slave has the redo up to $lsn, past the master's $end.")
                        // Example: with the slave at 4096 and end at 12288, 8192 bytes are sent.
                        // When lsn equals end, the thread polls every 10 ms.
                        if (lsn == end) Thread.sleep(10)
                        while (lsn < end) lsn += file.channel.transferTo(lsn, end - lsn, out)
                    }
                }
            }
        } catch (e: IOException) {
            if (!closed) ReplicationManager.logger.warn { "slave ${socket.remoteSocketAddress}: ${e.message}" }
        } finally {
            slaves.remove(socket)
        }
    }

    override fun checkCanTotalBackup() {
        check(conf.get_node().backupPath.isNotBlank()) { "replication.xml: node/backupPath is empty" }
    }

    override fun totalBackup() {
        // The redo is flushed before endLSN is read, so the backup is tagged with the LSN taken
        // after the flush.
        localRedo.flushSyncSlaves()
        OlapBackupRecover.totalBackup(olap, conf.get_node().backupPath, localRedo.endLSN)
    }

    override fun incrementBackup() {
        localRedo.flushSyncSlaves()
        OlapBackupRecover.incrementBackup(localRedo.path, conf.get_node().backupPath, localRedo.endLSN)
    }

    override fun close() {
        // Set first so the serve loops stop and their socket errors are not logged.
        closed = true
        server.close()
        // The port is free only once the thread blocked in accept has left it.
        acceptor?.join()
        slaves.forEach { it.close() }
        localRedo.close()
        // ReplicationSlave.start reads this file as the LSN to replay from.
        File(localRedo.path, LocalRedo.REPLAYED_FILE).writeText(localRedo.endLSN.toString())
    }
}
