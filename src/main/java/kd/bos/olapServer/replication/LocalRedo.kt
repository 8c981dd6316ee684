package kd.bos.olapServer.replication

import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.dataEntities.IMeasureValues
import kd.bos.olapServer.transactions.TransactionStatus

/**
 * The local redo log that cube changes are written to.
 */
class LocalRedo {
    fun addTranStatusRecord(tid: Long, cubeId: Int, status: TransactionStatus) {
        TODO("#8")
    }

    fun addInsertRecord(tid: Long, cubeId: Int, partitionId: Int, key: IDimensionKeys, value: IMeasureValues) {
        TODO("#8")
    }

    fun addUpdateRecord(tid: Long, cubeId: Int, partitionId: Int, index: Int, value: IMeasureValues) {
        TODO("#8")
    }

    fun forceMerge() {
        TODO("#8")
    }

    fun flushSyncSlaves() {
        TODO("#8")
    }
}
