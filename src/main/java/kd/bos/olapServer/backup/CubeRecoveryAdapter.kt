package kd.bos.olapServer.backup

import java.io.DataInputStream

/**
 * Restores one cube named cubeName under rootPath from a backup stream written in backupVersion.
 */
class CubeRecoveryAdapter(private val backupVersion: Int, private val cubeName: String, private val rootPath: String,
                          private val inputStream: DataInputStream) {
    fun recovery() {
        TODO("#7")
    }
}
