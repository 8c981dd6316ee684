package kd.bos.olapServer.query.match

import kd.bos.olapServer.dataSources.DimensionFilterItem
import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.storages.PartitionCubeWorkspace

/**
 * Walks the partitions the filter can match, each with the part of the filter left for it: the
 * items on dimensions the partition fixes are decided here and dropped.
 */
class MatchCubeWorkspaceIterator(
    private val filter: List<DimensionFilterItem>?,
    private val cube: Cube,
    private val subCubeWorkspaces: Array<PartitionCubeWorkspace>
) {
    private var _index = -1
    private var _curFilter: List<DimensionFilterItem>? = null

    fun next(): Boolean {
        while (++_index < subCubeWorkspaces.size) {
            if (match(subCubeWorkspaces[_index])) return true
        }
        return false
    }

    private fun match(workspace: PartitionCubeWorkspace): Boolean {
        val left = ArrayList<DimensionFilterItem>()
        for (item in filter ?: emptyList()) {
            val dimension = cube.dimensions[item.dimensionName]
            if (dimension.position < workspace.metadata.dimensions.count) {
                left.add(item)
                continue
            }
            val fixed = workspace.partitionItem.getFixedMember(dimension).name
            if (item.members.none { it.equals(fixed, true) }) return false
        }
        _curFilter = left.ifEmpty { null }
        return true
    }

    fun getCurWorkspace(): PartitionCubeWorkspace = subCubeWorkspaces[_index]

    /** Null when the partition is read whole. */
    fun getCurFilter(): List<DimensionFilterItem>? = _curFilter
}
