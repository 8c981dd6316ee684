package kd.bos.olapServer.dataEntities

import kd.bos.olapServer.metadata.Cube

/**
 * Keys with one position per dimension of cube. Two keys are equal when they have the same
 * positions.
 */
abstract class DimensionKeysBase(private val cube: Cube) : IDimensionKeys {
    override val count: Int
        get() = cube.dimensions.count

    open fun equals(other: IDimensionKeys): Boolean {
        if (other.count != count) return false
        for (i in 0 until count) {
            if (this[i] != other[i]) return false
        }
        return true
    }

    override fun equals(other: Any?): Boolean {
        return this === other || (other is IDimensionKeys && equals(other))
    }

    override fun hashCode(): Int {
        var result = 1
        for (i in 0 until count) {
            result = 31 * result + this[i]
        }
        return result
    }

    /**
     * Keys 3, 0 and 5 give "[3,0,5]".
     */
    override fun toString(): String {
        return (0 until count).joinToString(",", "[", "]") { this[it].toString() }
    }
}
