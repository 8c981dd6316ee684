/*
 * Slave side of replication, with total and increment backups and close.
 */
package kd.bos.olapServer.replication

interface IReplicationSlave {
    fun totalBackup()

    fun incrementBackup()

    fun close()
}
