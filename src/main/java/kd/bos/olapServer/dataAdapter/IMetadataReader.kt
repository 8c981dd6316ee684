package kd.bos.olapServer.dataAdapter

/**
 * Reads the metadata of a cube opened by an ICubeReadAdapter.
 */
interface IMetadataReader
