package kd.bos.olapServer.selects

import kd.bos.olapServer.query.QuerySession
import kd.bos.olapServer.storages.PartitionCubeWorkspace

/**
 * One partition of a partition query, taken by one reader at a time while readers run in
 * parallel.
 */
class PartitionConcurrentQueryTask(
    val session: QuerySession,
    val index: Int,
    val subWorkspace: PartitionCubeWorkspace
) {
    /** Nanoseconds spent waiting for the partition's lock. */
    var lockTime: Long = 0
        private set

    /** Whether the partition can be entered without waiting for its lock. */
    fun canQuickEnter(): Boolean = TODO("#6")

    /** Claims the partition for the calling reader, once, taking its data read lock. */
    fun tryEnter(): Boolean = TODO("#6")

    /** Releases what tryEnter took; safe to call more than once, entered or not. */
    fun close() {
    }
}
