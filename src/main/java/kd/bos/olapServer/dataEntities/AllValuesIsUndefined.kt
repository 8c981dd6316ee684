package kd.bos.olapServer.dataEntities

import kd.bos.olapServer.common.undefined

/**
 * True when no measure value is given: every value is `undefined` (a null is a given value).
 */
fun IMeasureValues.allValuesIsUndefined(): Boolean {
    for (i in 0 until count) {
        if (this[i] !== undefined) return false
    }
    return true
}
