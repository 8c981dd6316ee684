package kd.bos.olapServer.backup

import java.io.InputStream
import kd.bos.olapServer.storages.OlapWorkspace

/**
 * Rebuilds cube cubeName under targetPath from a backup stream (none when null) followed by the
 * transaction log at transactionLogPath.
 */
class RecoveryMixTransactionLog(private val olap: OlapWorkspace, private val cubeName: String,
                                private val targetPath: String, private val inputStream: InputStream?,
                                private val transactionLogPath: String) {
    fun rebuildCube() {
        TODO("#7")
    }
}
