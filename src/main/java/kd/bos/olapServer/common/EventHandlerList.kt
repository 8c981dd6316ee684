package kd.bos.olapServer.common

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Handlers of one event, called in the order they were added.
 */
class EventHandlerList<TSender, TArgs> {
    private val _handlers = CopyOnWriteArrayList<(TSender, TArgs) -> Unit>()

    fun add(handler: (TSender, TArgs) -> Unit) {
        _handlers.add(handler)
    }

    fun invoke(sender: TSender, e: TArgs) {
        for (handler in _handlers) {
            handler(sender, e)
        }
    }
}
