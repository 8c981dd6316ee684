package kd.bos.olapServer.replication

import kd.bos.olapServer.storages.OlapWorkspace

class ReplicationSlave(private val conf: ReplicationConf, private val olap: OlapWorkspace,
                       private val context: ReplicationContext) : IReplicationSlave {
    fun start() {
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
