package kd.bos.olapServer.storages

import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.metadata.IPartitionItem

/**
 * The rows of one partition of a cube. metadata is the partition's cube, without the partition
 * dimensions, whose members partitionItem fixes.
 */
class PartitionCubeWorkspace(
    metadata: Cube,
    dataStorage: CubeDataStorage,
    metadataLock: ICubeMetadataLock,
    val partitionItem: IPartitionItem
) : AbstractCubeWorkspace(metadata, dataStorage, metadataLock)
