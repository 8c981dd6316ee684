package kd.bos.olapServer.backup

import kd.bos.olapServer.storages.AbstractCubeWorkspace
import kd.bos.olapServer.storages.PartitionCubeWorkspace

object BackupConstant {
    /**
     * Folder name of a sub-workspace inside a backup: the partition's position for a partition
     * workspace, "" otherwise.
     */
    fun getPartitionKey(cubeWorkspace: AbstractCubeWorkspace): String {
        return if (cubeWorkspace is PartitionCubeWorkspace) cubeWorkspace.partitionItem.position.toString() else ""
    }
}
