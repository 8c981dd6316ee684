package kd.bos.olapServer.dataAdapter

/**
 * Reads the rows of one partition of a cube opened by an ICubeReadAdapter.
 */
interface IPartitionReadAdapter
