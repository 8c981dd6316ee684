package kd.bos.olapServer.backup

import java.io.Closeable
import java.io.OutputStream
import kd.bos.olapServer.storages.CubeWorkspace

/**
 * Writes the backup of one cube to outputStream (`<cubeName>.backup`, LZMA content).
 */
class CubeBackup(private val cubeWorkspace: CubeWorkspace, private val outputStream: OutputStream,
                 private val rootPath: String) : Closeable {
    fun backup() {
        TODO("#7")
    }

    override fun close() {
        TODO("#7")
    }
}
