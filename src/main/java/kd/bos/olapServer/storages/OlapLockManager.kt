package kd.bos.olapServer.storages

import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.write

import kd.bos.olapServer.metadata.CubeCollection

/**
 * The locks of an OLAP workspace.
 */
class OlapLockManager {
    private val _lock = ReentrantReadWriteLock()

    /**
     * Called with the cubes of the metadata now published; nothing reads them back, so it keeps none.
     */
    fun markIsFormal(cubes: CubeCollection) {
    }

    /**
     * Runs action under the workspace's write lock.
     */
    fun <T> enterWrite(action: () -> T): T {
        return _lock.write(action)
    }
}
