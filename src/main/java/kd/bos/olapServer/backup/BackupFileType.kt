package kd.bos.olapServer.backup

/**
 * Kind of a file entry in a backup; its ordinal is written in the manifest.
 */
enum class BackupFileType {
    Keys
}
