package kd.bos.olapServer.dataEntities

/**
 * The keys of one row: for each dimension of the cube, the position of its member.
 */
interface IDimensionKeys {
    val count: Int

    operator fun get(dimensionIndex: Int): Int
}
