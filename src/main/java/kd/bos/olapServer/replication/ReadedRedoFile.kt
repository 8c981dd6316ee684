package kd.bos.olapServer.replication

import java.io.Closeable

/**
 * Reads the redo pages under path from lsnContext.nextReadPage on, advancing it page by page.
 */
class ReadedRedoFile(private val path: String, private val lsnContext: SlaveLSNContext)
    : Iterator<ReadedRedoFile.Page>, Closeable {

    /** One redo page: its records in log order. */
    interface Page : Iterator<IRedoRecord> {
        val pageLSN: Long
    }

    override fun hasNext(): Boolean {
        TODO("#8")
    }

    override fun next(): Page {
        TODO("#8")
    }

    override fun close() {
        TODO("#8")
    }
}
