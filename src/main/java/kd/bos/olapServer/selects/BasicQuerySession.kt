package kd.bos.olapServer.selects

import kd.bos.olapServer.storages.BasicCubeWorkspace

/**
 * A query on a cube without partitions.
 */
class BasicQuerySession(
    val subWorkspace: BasicCubeWorkspace,
    val query: Query,
    val isParallel: Boolean
) : IQuerySession {

    override fun createReader(): IQueryReader = TODO("#6")

    /** No reader has taken a lock yet. */
    override fun getLockTime(): Long = 0

    override fun close() {
    }
}
