package kd.bos.olapServer.computingEngine.batchTasks

import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.selects.IDimensionSelectField

/**
 * Copies the current member position of each dimension field into a row key array; fields are in
 * the cube's dimension order.
 */
class RowKeyReader(cube: Cube, private val fields: Array<IDimensionSelectField>) {
    fun fill(keys: IntArray) {
        for (i in fields.indices) {
            keys[i] = fields[i].current
        }
    }
}
