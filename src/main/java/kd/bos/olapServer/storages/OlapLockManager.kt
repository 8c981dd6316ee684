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
     * Upper-case names of the cubes in the published metadata.
     */
    @Volatile
    private var _formalCubeNames: Set<String> = emptySet()

    /**
     * Records cubes as the formal cubes, those of the metadata now published.
     */
    fun markIsFormal(cubes: CubeCollection) {
        _formalCubeNames = cubes.map { it.name.uppercase() }.toHashSet()
    }

    /**
     * Runs action under the workspace's write lock.
     */
    fun <T> enterWrite(action: () -> T): T {
        return _lock.write(action)
    }
}
