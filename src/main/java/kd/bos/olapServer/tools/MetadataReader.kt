package kd.bos.olapServer.tools

import kd.bos.olapServer.dataAdapter.IMetadataReader

/**
 * Reads the metadata of the cube stored in cubePath.
 */
class MetadataReader(val cubePath: String) : IMetadataReader
