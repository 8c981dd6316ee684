/*
 * Splits one query over a cube's partition workspaces into per-partition query tasks and hands
 * them to readers. The constructor optimizes the filter, matches workspaces against it and drops
 * empty ones. Readers then claim tasks by scanning forward from an index, first with the
 * quick-entry check, then with plain entry. Lock time is summed over all tasks, and close is
 * forwarded to every task.
 */
package kd.bos.olapServer.selects

import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.query.QuerySession
import kd.bos.olapServer.query.match.MatchCubeWorkspaceIterator
import kd.bos.olapServer.query.models.ModelOptimizer
import kd.bos.olapServer.storages.PartitionCubeWorkspace

class PartitionQuerySession constructor(
	val cube:Cube,
	val query:Query,
	subCubeWorkspaces:Array<PartitionCubeWorkspace>,
	val isParallel:Boolean):IQuerySession{

	private val _cubeQueryPartitions:Array<PartitionConcurrentQueryTask>;

	init {
		// The shared query's filter is replaced in place before matching, so partition matching
		// and every per-partition session see the optimized filter.
		query.filter = ModelOptimizer(query.filter).optimize()
		val matchPartitionQueryIterator = MatchCubeWorkspaceIterator(query.filter, cube, subCubeWorkspaces)
		val bufList = mutableListOf<PartitionConcurrentQueryTask>()
		var index = 0;
		while (matchPartitionQueryIterator.next()) {
			val subWorkspace = matchPartitionQueryIterator.getCurWorkspace()
			val partitionFilter = matchPartitionQueryIterator.getCurFilter()
			// 跳过没有数据的分区
			if (subWorkspace.rowCount <= 0) {
				continue
			}
			var session = QuerySession(subWorkspace, query, partitionFilter)
			// The index counts only kept partitions, so it equals the task's slot in the array
			// even after empty partitions are skipped.
			bufList.add(PartitionConcurrentQueryTask(session, index++, subWorkspace))
		}
		_cubeQueryPartitions = bufList.toTypedArray()
	}

	/**
	 * Scans from the slot after currentIndex and returns the first task that passes canQuickEnter
	 * and is then entered; it returns null past the end. tryEnter is only attempted when
	 * canQuickEnter holds, and a start of -1 scans from slot 0.
	 */
	internal fun getNextCubeQueryPartitionOnFirstLoop(currentIndex:Int): PartitionConcurrentQueryTask?{
		var index = currentIndex
		var selectedPartition: PartitionConcurrentQueryTask
		do {
			index += 1
			if (index >= _cubeQueryPartitions.size)
				return null

			selectedPartition = _cubeQueryPartitions[index]

		} while (!selectedPartition.canQuickEnter() || !selectedPartition.tryEnter())
		return selectedPartition
	}

	/**
	 * Like the first-loop scan, but this claims any task that tryEnter accepts. For example, with
	 * three tasks and currentIndex 1, only slot 2 is tried before null is returned.
	 */
	internal fun getNextCubeQueryPartition(currentIndex:Int): PartitionConcurrentQueryTask?{
		var index = currentIndex
		do {
			index += 1
			if (index >= _cubeQueryPartitions.size)
				return null

		} while (!_cubeQueryPartitions[index].tryEnter())

		return _cubeQueryPartitions[index]
	}

	override fun createReader(): IQueryReader {
		return PartitionQueryReader(this)
	}

	override fun getLockTime(): Long{
		var result:Long = 0
		for (item in _cubeQueryPartitions) {
			result += item.lockTime
		}
		return result
	}


	override fun close() {
		for (item in _cubeQueryPartitions) {
			item.close()
		}
	}

}
