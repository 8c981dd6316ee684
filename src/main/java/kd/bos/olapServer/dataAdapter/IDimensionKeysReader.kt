package kd.bos.olapServer.dataAdapter

import java.io.Closeable

/**
 * Walks the dimension keys of a partition row by row: call next() before reading current.
 */
interface IDimensionKeysReader : Closeable {
    /**
     * Names the format of the keys, e.g. "DimensionKeysReader.v1".
     */
    val type: String

    /**
     * The member positions of the current row, one per dimension.
     */
    val current: IntArray

    fun next(): Boolean
}
