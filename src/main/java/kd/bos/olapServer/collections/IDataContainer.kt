package kd.bos.olapServer.collections

import java.io.Closeable

/**
 * Data kept in files: force writes pending changes, close releases the files.
 */
interface IDataContainer : Closeable {
    fun force()
}
