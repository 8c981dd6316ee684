package kd.bos.olapServer.replication

interface IReplicationMaster {
    /** The redo log the cubes' row writers write to while this is the master. */
    val localRedo: LocalRedo

    fun checkCanTotalBackup()

    fun totalBackup()

    fun incrementBackup()

    fun close()
}
