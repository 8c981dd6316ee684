package kd.bos.olapServer.metadata

/**
 * How a cube is split into partitions: by the members of the given dimensions, which are the last
 * ones of the cube.
 */
class CubePartition(val type: String, val dimensions: Array<Dimension>) {
    companion object {
        const val dimensionPartitionV1 = "dimensionPartition.v1"
    }
}
