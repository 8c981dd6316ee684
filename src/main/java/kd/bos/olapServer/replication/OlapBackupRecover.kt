package kd.bos.olapServer.replication

import kd.bos.olapServer.storages.OlapWorkspace

/**
 * Restores the OLAP root from a backup taken by replication, then replays its redo.
 */
class OlapBackupRecover(private val olap: OlapWorkspace, private val conf: ReplicationConf) {
    fun recovery(backupPath: String) {
        TODO("#7")
    }
}
