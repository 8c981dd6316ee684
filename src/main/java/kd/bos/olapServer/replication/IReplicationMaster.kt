package kd.bos.olapServer.replication

interface IReplicationMaster {
    fun checkCanTotalBackup()

    fun totalBackup()

    fun incrementBackup()

    fun close()
}
