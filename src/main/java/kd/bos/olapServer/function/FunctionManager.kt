package kd.bos.olapServer.function

import kd.bos.olapServer.computingEngine.scriptBindings.FelScriptBuiltin
import kd.olap.fel.FelEngine

/**
 * The script engine of a workspace, with the built-in functions registered.
 */
class FunctionManager private constructor() {
    val engine = FelEngine()

    companion object {
        fun createDefault(): FunctionManager {
            val manager = FunctionManager()
            FelScriptBuiltin.registerFunctions(manager.engine)
            return manager
        }
    }
}
