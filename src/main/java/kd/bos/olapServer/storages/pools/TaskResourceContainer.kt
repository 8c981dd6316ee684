package kd.bos.olapServer.storages.pools

import java.io.Closeable

import kd.bos.olapServer.storages.CubeResourcePool

/**
 * The pooled resources one query task uses from resourcePool; close gives back what the task
 * took.
 */
class TaskResourceContainer(val resourcePool: CubeResourcePool) : Closeable {
    override fun close() {
        // Nothing is taken through the container yet: the fields reading pooled data are #6.
    }
}
