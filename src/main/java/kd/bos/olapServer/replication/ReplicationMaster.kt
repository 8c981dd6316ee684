package kd.bos.olapServer.replication

import kd.bos.olapServer.storages.OlapWorkspace

class ReplicationMaster(private val conf: ReplicationConf, private val olap: OlapWorkspace,
                        private val context: ReplicationContext) : IReplicationMaster {
    fun start() {
        TODO("#8")
    }

    override fun checkCanTotalBackup() {
        TODO("#8")
    }

    override fun totalBackup() {
        TODO("#8")
    }

    override fun incrementBackup() {
        TODO("#8")
    }

    override fun close() {
        TODO("#8")
    }
}
