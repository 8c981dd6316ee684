package kd.bos.olapServer.computingEngine

import kd.bos.olapServer.dataEntities.IDimensionKeys

/**
 * Decides whether a row, given by its member positions, passes.
 */
interface IDimensionKeysFilter {
    fun match(keys: IDimensionKeys): Boolean
}
