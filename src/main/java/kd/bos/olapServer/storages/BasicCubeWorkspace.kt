package kd.bos.olapServer.storages

import kd.bos.olapServer.metadata.Cube

/**
 * The rows of a cube without partitions.
 */
class BasicCubeWorkspace(metadata: Cube, dataStorage: CubeDataStorage, metadataLock: ICubeMetadataLock)
    : AbstractCubeWorkspace(metadata, dataStorage, metadataLock)
