package kd.bos.olapServer.backup

import java.io.DataInputStream
import java.io.File
import java.io.InputStream
import kd.bos.olapServer.common.CommandTypes
import kd.bos.olapServer.replication.LocalRedo
import kd.bos.olapServer.replication.ReadedRedoFile
import kd.bos.olapServer.replication.RedoDataRecord
import kd.bos.olapServer.replication.RedoReplayer
import kd.bos.olapServer.replication.SlaveLSNContext
import kd.bos.olapServer.storages.OlapWorkspace

/**
 * Rebuilds cube cubeName under targetPath from a backup stream (none when null) followed by the
 * transaction log at transactionLogPath.
 */
class RecoveryMixTransactionLog(private val olap: OlapWorkspace, private val cubeName: String,
                                private val targetPath: String, private val inputStream: InputStream?,
                                private val transactionLogPath: String) {
    fun rebuildCube() {
        if (inputStream != null) {
            CubeRecovery(olap, cubeName, targetPath, DataInputStream(inputStream)).recovery()
            olap.updateMetadata(CommandTypes.repair, cubeName)
        }
        replayTransactionLog()
    }

    /**
     * Replays the inserts and updates of the transaction log (a redo folder) whose cube id is the
     * cube's id under targetPath, page by page.
     */
    private fun replayTransactionLog() {
        val cube = olap.getCubeWorkspace(cubeName)
        val end = File(transactionLogPath, LocalRedo.FILE_NAME).length()
        ReadedRedoFile(transactionLogPath, SlaveLSNContext(0, end)).use { log ->
            for (page in log) {
                page.forEach { if (it.cubeId == cube.cubeId && it is RedoDataRecord) cube.ReplayRedo.recordQueue.add(it) }
                RedoReplayer(cube, olap).executeJob(false)
            }
        }
    }
}
