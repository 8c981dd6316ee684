package kd.bos.olapServer.dataAdapter

import kd.bos.olapServer.metadata.Cube

/**
 * Reads the metadata of a cube opened by an ICubeReadAdapter.
 */
interface IMetadataReader {
    fun getCube(): Cube
}
