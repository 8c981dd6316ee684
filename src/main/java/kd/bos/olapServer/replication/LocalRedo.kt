package kd.bos.olapServer.replication

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer

import kd.bos.olapServer.common.CommandTypes
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.dataEntities.IMeasureValues
import kd.bos.olapServer.transactions.TransactionStatus

/**
 * The local redo log that cube changes are written to: `redo.log` under path, a run of pages, each
 * an int length and that many bytes of records. A page's LSN is its offset in the file.
 */
class LocalRedo(val path: String) : Closeable {
    private val file = File(path, FILE_NAME).also { it.parentFile.mkdirs() }
    private val stream = FileOutputStream(file, true)
    private val page = ByteArrayOutputStream()
    private val out = DataOutputStream(page)

    /** LSN after the last page written: every byte before it is whole pages. */
    @Volatile
    var endLSN: Long = file.length()
        private set

    @Synchronized
    fun addTranStatusRecord(tid: Long, cubeId: Int, status: TransactionStatus) {
        RedoCodec.writeHead(out, RedoType.TRANSTATUS, cubeId)
        out.writeLong(tid)
        out.writeByte(status.ordinal)
        flushIfFull()
    }

    @Synchronized
    fun addInsertRecord(tid: Long, cubeId: Int, partitionId: Int, key: IDimensionKeys, value: IMeasureValues) {
        RedoCodec.writeHead(out, RedoType.INSERT, cubeId)
        out.writeLong(tid)
        out.writeInt(partitionId)
        RedoCodec.writeKeys(out, key)
        RedoCodec.writeValues(out, value)
        flushIfFull()
    }

    @Synchronized
    fun addUpdateRecord(tid: Long, cubeId: Int, partitionId: Int, index: Int, value: IMeasureValues) {
        RedoCodec.writeHead(out, RedoType.UPDATE, cubeId)
        out.writeLong(tid)
        out.writeInt(partitionId)
        out.writeInt(index)
        RedoCodec.writeValues(out, value)
        flushIfFull()
    }

    /**
     * A metadata change of cubeName: the cube's `cube.*` files under rootPath and, for a change of
     * the root's cubes (cubeId 0), the OLAP root's own files, in parts of at most one page.
     */
    @Synchronized
    fun addDDLRecord(rootPath: String, cubeId: Int, action: CommandTypes, cubeName: String) {
        val files = (if (cubeId == 0) File(rootPath).listFiles { f -> f.isFile }!!.map { it.name to it } else emptyList()) +
                (File(rootPath, cubeName).listFiles { f -> f.isFile && f.name.startsWith("cube.") } ?: emptyArray())
                        .map { "$cubeName/${it.name}" to it }
        val bytes = ByteArrayOutputStream()
        DataOutputStream(bytes).use { o ->
            o.writeInt(files.size)
            for ((name, f) in files) {
                o.writeUTF(name)
                f.readBytes().also { o.writeInt(it.size); o.write(it) }
            }
        }
        val data = bytes.toByteArray()
        var from = 0
        do {
            val to = minOf(data.size, from + PAGE_SIZE)
            RedoCodec.writeHead(out, RedoType.METADATA, cubeId)
            out.writeByte(action.ordinal)
            out.writeUTF(cubeName)
            out.writeBoolean(to == data.size)
            out.writeInt(to - from)
            out.write(data, from, to - from)
            flushIfFull()
            from = to
        } while (from < data.size)
        flushPage()
    }

    /** Cube cubeName was recovered from backup (the backup's bytes). */
    @Synchronized
    fun addCubeRecoverRecord(cubeId: Int, cubeName: String, backup: ByteArray) {
        RedoCodec.writeHead(out, RedoType.CubeRecover, cubeId)
        out.writeUTF(cubeName)
        out.writeInt(backup.size)
        out.write(backup)
        flushPage()
    }

    /** Writes the page being filled. */
    @Synchronized
    fun forceMerge() {
        flushPage()
    }

    /** Writes the page being filled and syncs the file, so slaves can read it. */
    @Synchronized
    fun flushSyncSlaves() {
        flushPage()
        stream.fd.sync()
    }

    private fun flushIfFull() {
        if (page.size() >= PAGE_SIZE) flushPage()
    }

    private fun flushPage() {
        if (page.size() == 0) return
        stream.write(ByteBuffer.allocate(page.size() + 4).putInt(page.size()).put(page.toByteArray()).array())
        endLSN += page.size() + 4
        page.reset()
    }

    @Synchronized
    override fun close() {
        flushPage()
        stream.close()
    }

    companion object {
        const val FILE_NAME = "redo.log"

        /** Holds the LSN replayed up to when replication stopped. */
        const val REPLAYED_FILE = "replayed.lsn"

        fun folderOf(rootPath: String): String = File(rootPath, "redo").path
        const val PAGE_SIZE = 64 * 1024
    }
}
