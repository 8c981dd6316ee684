/*
 * Writes redo-log records for one transaction's changes to a cube partition, taking the
 * transaction id, cube and partition from the context. The first insert or recorded update writes
 * an Active status record, once per observer. onForce writes a Committed record and flushes to
 * slaves, and onForcePartition asks the log to merge.
 */
package kd.bos.olapServer.storages

import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.dataEntities.IMeasureValues
import kd.bos.olapServer.dataEntities.allValuesIsUndefined
import kd.bos.olapServer.replication.LocalRedo
import kd.bos.olapServer.transactions.TransactionStatus

class RedoCubeDataObserver : ICubeDataObserver {
    private var localRedo: LocalRedo
    private val ctx: ICubeDataObserverContext
    private var hasAddTranActiveRecord = false

    private inline val cubeId: Int
        get() = ctx.cubeId
    private inline val partitionId: Int
        get() = ctx.partitionId
    private inline val tid: Long
        get() = ctx.tid

    constructor(localRedo: LocalRedo, ctx: ICubeDataObserverContext) {
        this.localRedo = localRedo
        this.ctx = ctx
    }

    override fun onAdded(key: IDimensionKeys, value: IMeasureValues) {
        if (!hasAddTranActiveRecord) {
            localRedo.addTranStatusRecord(tid, cubeId, TransactionStatus.Active)
            hasAddTranActiveRecord = true
        }
        // Inserts are keyed by the context's key in the partition, and updates by its index.
        localRedo.addInsertRecord(tid, cubeId, partitionId, ctx.getKeyInPartition(), value)
    }

    override fun onUpdated(key: IDimensionKeys, value: IMeasureValues) {
        // An update whose measure values are all undefined writes nothing and does not mark the
        // transaction active.
        if (value.allValuesIsUndefined() == false) {
            if (!hasAddTranActiveRecord) {
                localRedo.addTranStatusRecord(tid, cubeId, TransactionStatus.Active)
                hasAddTranActiveRecord = true
            }
            localRedo.addUpdateRecord(tid, cubeId, partitionId, ctx.getIndex(), value)
        }
    }

    override fun onForcePartition() {
        localRedo.forceMerge()
    }

    override fun onForce() {
        localRedo.addTranStatusRecord(tid, cubeId, TransactionStatus.Committed)
        localRedo.flushSyncSlaves()
    }
}
