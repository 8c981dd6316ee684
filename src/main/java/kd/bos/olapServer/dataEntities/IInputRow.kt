package kd.bos.olapServer.dataEntities

/**
 * A row to write: its dimension keys and its measure values.
 */
interface IInputRow {
    val keys: IDimensionKeys

    val values: IMeasureValues
}
