package kd.bos.olapServer.dataEntities

/**
 * The measure values of one row, one per measure of the cube; a value may be `undefined`.
 */
interface IMeasureValues {
    val count: Int

    operator fun get(measureIndex: Int): Any?
}
