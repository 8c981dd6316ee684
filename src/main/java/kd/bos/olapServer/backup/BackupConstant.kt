package kd.bos.olapServer.backup

import kd.bos.olapServer.storages.AbstractCubeWorkspace
import kd.bos.olapServer.storages.PartitionCubeWorkspace

object BackupConstant {
    /**
     * Format version CubeBackup writes at the head of a backup.
     */
    const val version = 1

    const val metadataFileName = "cube.json"

    const val valuesFileName = "values"

    /**
     * Folder name of a sub-workspace inside a backup: the partition's position for a partition
     * workspace, "" otherwise.
     */
    fun getPartitionKey(cubeWorkspace: AbstractCubeWorkspace): String {
        return if (cubeWorkspace is PartitionCubeWorkspace) cubeWorkspace.partitionItem.position.toString() else ""
    }
}
