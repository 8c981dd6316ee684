package kd.bos.olapServer.query.match

import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.storages.PartitionCubeWorkspace

/**
 * Walks the partitions the filter can match, each with the part of the filter left for it.
 */
class MatchCubeWorkspaceIterator(
    private val filter: Any?,
    private val cube: Cube,
    private val subCubeWorkspaces: Array<PartitionCubeWorkspace>
) {
    private var _index = -1

    fun next(): Boolean {
        // Matching a filter against the partitions' fixed members is the query engine's work.
        if (filter != null) TODO("#6")
        return ++_index < subCubeWorkspaces.size
    }

    fun getCurWorkspace(): PartitionCubeWorkspace = subCubeWorkspaces[_index]

    /** Without a filter every partition is read whole. */
    fun getCurFilter(): Any? = null
}
