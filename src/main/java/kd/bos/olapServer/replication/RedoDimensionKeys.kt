package kd.bos.olapServer.replication

import kd.bos.olapServer.dataEntities.IDimensionKeys

/**
 * Keys read back from the redo log; equal and hashed as DimensionKeysBase.
 */
class RedoDimensionKeys(private val keys: IntArray) : IDimensionKeys {
    override val count: Int
        get() = keys.size

    override fun get(dimensionIndex: Int): Int = keys[dimensionIndex]

    override fun equals(other: Any?): Boolean =
            other is IDimensionKeys && other.count == count && (0 until count).all { other[it] == keys[it] }

    override fun hashCode(): Int = keys.fold(1) { h, k -> 31 * h + k }

    override fun toString(): String = keys.joinToString(",", "[", "]")
}
