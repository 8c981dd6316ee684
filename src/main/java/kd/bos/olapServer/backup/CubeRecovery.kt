package kd.bos.olapServer.backup

import java.io.DataInputStream
import kd.bos.olapServer.storages.OlapWorkspace

/**
 * Restores one cube named cubeName under rootPath from its backup stream.
 */
class CubeRecovery(private val olap: OlapWorkspace, private val cubeName: String, private val rootPath: String,
                   private val inputStream: DataInputStream) {
    fun recovery() {
        TODO("#7")
    }
}
