package kd.bos.olapServer.computingEngine

import kd.bos.olapServer.dataEntities.IDimensionKeys

/**
 * Passes every row. Use the shared INSTANCE: callers test for it by identity.
 */
class AlwaysTrueDimensionKeysFilter private constructor() : IDimensionKeysFilter {
    override fun match(keys: IDimensionKeys): Boolean = true

    companion object {
        @JvmField
        val INSTANCE = AlwaysTrueDimensionKeysFilter()
    }
}
