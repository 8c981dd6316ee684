package kd.bos.olapServer.replication

/**
 * Kind of a redo record. TRANSTATUS marks the transaction status records that LocalRedo writes.
 */
enum class RedoType {
    METADATA,
    INSERT,
    UPDATE,
    TRANSTATUS,
    CubeRecover
}
