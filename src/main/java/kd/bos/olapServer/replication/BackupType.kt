/*
 * Kind of backup taken, either Total or Increment.
 */
package kd.bos.olapServer.replication

enum class BackupType {
    Total,
    Increment
}
