/*
 * Drives a partition query one partition at a time. next advances the current row iterator; when
 * it runs out, the reader closes that partition, asks the session for the next one and rebinds the
 * shared proxy fields to it.
 */
package kd.bos.olapServer.selects

import kd.bos.olapServer.query.IRowIndexIterator
import kd.bos.olapServer.storages.pools.TaskResourceContainer

/**
 * Reads the partitions one after another through one set of proxy fields: first the partitions
 * that can be entered at once, then in a second loop the ones skipped.
 */
class PartitionQueryReader(private val session: PartitionQuerySession) : IQueryReader {
	private val _selectFields = PartitionSelectFieldCollection(session.query)
	private var _firstLoop = true
	private var _task: PartitionConcurrentQueryTask? = null
	private var _res: TaskResourceContainer? = null
	private var _rows: IRowIndexIterator? = null

	override val selectFields: ISelectFieldCollection
		get() = _selectFields

	override fun next(): Boolean {
		// An empty partition is skipped, and the result is false once no partition is left.
		while (_rows?.next() != true) {
			if (!moveToNextPartition()) return false
		}
		return true
	}

	private fun moveToNextPartition(): Boolean {
		val index = _task?.index ?: -1
		// Releases the previous partition's read lock before the next one is taken.
		closePartition()
		var task = if (_firstLoop) session.getNextCubeQueryPartitionOnFirstLoop(index)
		else session.getNextCubeQueryPartition(index)
		if (task == null && _firstLoop) {
			_firstLoop = false
			// The second loop restarts from -1 and takes the partitions skipped in the first.
			task = session.getNextCubeQueryPartition(-1)
		}
		if (task == null) return false
		_task = task
		val res = TaskResourceContainer(task.subWorkspace.resourcePool)
		_res = res
		val rows = task.session.build(res)
		_rows = rows
		val fieldBuilder = SelectFieldCollectionBuilder(res, task.subWorkspace.rowCount, rows)
		// The proxy objects stay the same, so callers' field references keep working.
		_selectFields.updateProxyField(task.subWorkspace, fieldBuilder, task.session)
		return true
	}

	private fun closePartition() {
		_rows = null
		_res?.close()
		_res = null
		_task?.close()
		_task = null
	}

	override fun close() {
		closePartition()
	}
}
