package kd.bos.olapServer.tools

import kd.bos.olapServer.dataAdapter.IMetadataReader
import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.storages.IMetadataDatabase

/**
 * Reads the metadata of the cube stored in cubePath.
 */
class MetadataReader(val cubePath: String) : IMetadataReader {
  override fun getCube(): Cube = IMetadataDatabase.readFrom(cubePath).use { it.build() }
}
