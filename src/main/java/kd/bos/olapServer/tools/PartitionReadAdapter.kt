package kd.bos.olapServer.tools

import kd.bos.olapServer.dataAdapter.IPartitionReadAdapter
import kd.bos.olapServer.storages.AbstractCubeWorkspace

/**
 * Reads the rows of one sub-workspace; partitionKey is BackupConstant.getPartitionKey of it.
 */
class PartitionReadAdapter(val subWorkspace: AbstractCubeWorkspace, val partitionKey: String) : IPartitionReadAdapter
