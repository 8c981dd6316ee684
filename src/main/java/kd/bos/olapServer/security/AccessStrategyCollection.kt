package kd.bos.olapServer.security

import java.util.concurrent.CopyOnWriteArrayList

/**
 * The access strategies in force on a workspace.
 */
class AccessStrategyCollection {
    private val _items = CopyOnWriteArrayList<IAccessStrategy>()

    fun add(strategy: IAccessStrategy) {
        _items.add(strategy)
    }

    fun remove(strategy: IAccessStrategy) {
        _items.remove(strategy)
    }
}
