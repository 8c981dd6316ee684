package kd.bos.olapServer.computingEngine.batchTasks

import kd.bos.olapServer.dataEntities.DimensionKeysBase
import kd.bos.olapServer.metadata.Cube

/**
 * Row keys read from an array the caller refills for each row; the array is not copied.
 */
class SimpleRowKey(cube: Cube, private val keys: IntArray) : DimensionKeysBase(cube) {
    override fun get(dimensionIndex: Int) = keys[dimensionIndex]
}
