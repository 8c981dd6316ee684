package kd.bos.olapServer.common

/**
 * Base of event data; Default is for events that carry none.
 */
open class EventArgs {
    companion object {
        @JvmField
        val Default = EventArgs()
    }
}
