package kd.bos.olapServer.replication

/**
 * Replication role of this server; Backup and Recover are held while a backup or a recovery runs.
 */
enum class ReplicationStatus {
    None,
    Master,
    Slave,
    Backup,
    Recover
}
