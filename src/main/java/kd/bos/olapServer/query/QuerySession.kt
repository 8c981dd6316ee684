package kd.bos.olapServer.query

import kd.bos.olapServer.selects.Query
import kd.bos.olapServer.storages.PartitionCubeWorkspace
import kd.bos.olapServer.storages.pools.TaskResourceContainer

/**
 * The query on one partition; filter is the part of the query filter left for this partition,
 * null when every row is selected.
 */
class QuerySession(val subWorkspace: PartitionCubeWorkspace, val query: Query, val filter: Any?) {

    fun build(res: TaskResourceContainer): IRowIndexIterator {
        if (filter != null) TODO("#6")
        val rowCount = subWorkspace.rowCount
        return object : IRowIndexIterator {
            override var current = -1
            override fun next(): Boolean = ++current < rowCount
        }
    }
}
