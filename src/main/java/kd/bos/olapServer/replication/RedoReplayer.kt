package kd.bos.olapServer.replication

import kd.bos.olapServer.storages.CubeWorkspace
import kd.bos.olapServer.storages.IInputRowWriter
import kd.bos.olapServer.storages.OlapWorkspace

/**
 * Replays the records queued for one cube: inserts and updates through the cube's row writer; a
 * metadata record only when not under the lock.
 */
class RedoReplayer(private val cubeWorkspace: CubeWorkspace, private val olap: OlapWorkspace) {
    private val queue = cubeWorkspace.ReplayRedo.recordQueue

    /** Replays the queue up to its first metadata record; the caller holds the cube's metadata read lock. */
    fun replayUnderLock() {
        executeJob(true)
    }

    fun executeJob(underLock: Boolean) {
        while (true) {
            val head = queue.peek() ?: return
            if (head is IDDLRecord) {
                if (underLock) return
                queue.poll()
                head.replayDDL(olap)
            } else if (underLock) {
                replayRows()
            } else {
                cubeWorkspace.metadataLock.enterRead { replayRows() }
            }
        }
    }

    /** One writer (without a redo observer) per transaction, forced when the next begins or the run ends. */
    private fun replayRows() {
        var writer: IInputRowWriter? = null
        while (true) {
            val record = queue.peek() as? RedoDataRecord ?: break
            queue.poll()
            var w = writer
            if (w != null && w.transactionId != record.tid) {
                w.force()
                w = null
            }
            if (w == null) {
                w = cubeWorkspace.createInputRowWriter(record.tid, null, null)
                writer = w
            }
            if (record.redoType == RedoType.INSERT) {
                w.add(record.partitionId, record.keys!!, record.values!!)
            } else if (record.redoType == RedoType.UPDATE) {
                w.update(record.partitionId, record.index, record.values!!)
            }
        }
        writer?.force()
    }
}
