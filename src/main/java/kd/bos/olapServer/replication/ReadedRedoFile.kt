package kd.bos.olapServer.replication

import java.io.ByteArrayInputStream
import java.io.Closeable
import java.io.DataInputStream
import java.io.File
import java.io.RandomAccessFile

/**
 * Reads the redo pages under path from lsnContext.nextReadPage on, advancing it page by page; a
 * page not yet wholly written, or at or past lsnContext.endLSN, is not read.
 */
class ReadedRedoFile(private val path: String, private val lsnContext: SlaveLSNContext)
    : Iterator<ReadedRedoFile.Page>, Closeable {

    /** One redo page: its records in log order. */
    interface Page : Iterator<IRedoRecord> {
        val pageLSN: Long
    }

    private var file: RandomAccessFile? = null
    private var body: ByteArray? = null

    override fun hasNext(): Boolean {
        if (body != null) return true
        val lsn = lsnContext.nextReadPage
        if (lsn >= lsnContext.endLSN) return false
        val f = file ?: File(path, LocalRedo.FILE_NAME).takeIf { it.exists() }?.let { RandomAccessFile(it, "r") }?.also { file = it }
                ?: return false
        if (f.length() < lsn + 4) return false
        f.seek(lsn)
        val size = f.readInt()
        if (f.length() < lsn + 4 + size) return false
        body = ByteArray(size).also { f.readFully(it) }
        return true
    }

    override fun next(): Page {
        if (!hasNext()) throw NoSuchElementException()
        val input = DataInputStream(ByteArrayInputStream(body!!))
        val lsn = lsnContext.nextReadPage
        lsnContext.nextReadPage = lsn + 4 + body!!.size
        body = null
        return object : Page {
            override val pageLSN: Long = lsn

            override fun hasNext(): Boolean = input.available() > 0

            override fun next(): IRedoRecord = RedoCodec.readRecord(input)
        }
    }

    override fun close() {
        file?.close()
        file = null
    }
}
