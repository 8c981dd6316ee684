package kd.bos.olapServer.metadata.events

/**
 * A change to a cube's metadata, handed to the storages that keep files per member.
 */
abstract class MetadataEvent {
    /**
     * Runs the handler's work for this event.
     */
    inline fun core(action: () -> Unit) {
        action()
    }
}
