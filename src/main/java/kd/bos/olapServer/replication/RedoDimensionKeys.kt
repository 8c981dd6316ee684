/*
 * Dimension keys of an INSERT redo record, one int per dimension.
 */
package kd.bos.olapServer.replication

import kd.bos.olapServer.dataEntities.IDimensionKeys

/**
 * Keys read back from the redo log.
 */
class RedoDimensionKeys(private val keys: IntArray) : IDimensionKeys {
    override val count: Int
        get() = keys.size

    override fun get(dimensionIndex: Int): Int = keys[dimensionIndex]

    /**
     * Prints the keys as, say, [3,0,7].
     */
    override fun toString(): String = keys.joinToString(",", "[", "]")
}
