package kd.bos.olapServer.replication

/**
 * The redo range to replay after a recovery: from recoveryStartLSN up to recoveryEndLSN.
 */
class ControlConfig(val recoveryStartLSN: Long, val recoveryEndLSN: Long)
