package kd.bos.olapServer.backup

/**
 * Kind of a file entry in a backup; its ordinal is written in the manifest.
 */
enum class BackupFileType {
    /** One dimension's keys of a partition, as runs (KeysBackup, KeyFileRecovery). */
    Keys,

    /** The cube's metadata as cube.json. */
    Metadata,

    /** The row count then the measure values of a partition's rows (MeasureValuesCodec). */
    Values,

    /** A partition's keys as one zipped int list (KeysRecoveryV2). */
    KeysV2
}
