package kd.bos.olapServer.storages

import java.io.Closeable
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.write

import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.storages.selectors.SelectorContext

/**
 * The rows of a cube, or of one partition of it: metadata is that (sub-)cube, metadataLock the
 * lock of the whole cube's metadata.
 */
abstract class AbstractCubeWorkspace(
    val metadata: Cube,
    val dataStorage: CubeDataStorage,
    private val metadataLock: ICubeMetadataLock
) : Closeable {
    private val _dataLock = ReentrantReadWriteLock()

    val dataLock: ICubeDataLock = object : ICubeDataLock {
        override fun getReadLock(): Closeable {
            val lock = _dataLock.readLock()
            lock.lock()
            return Closeable { lock.unlock() }
        }
    }

    val resourcePool = CubeResourcePool(dataStorage, ChangeVersionManager())

    internal fun <T> write(action: () -> T): T = _dataLock.write(action)

    val rowCount: Int
        get() = resourcePool.rowCount

    fun createSelectorContext(): SelectorContext {
        return SelectorContext(resourcePool)
    }

    /**
     * Closes the pooled objects no one has used for a while.
     */
    fun gc() {
        resourcePool.gc(metadataLock, dataLock)
    }

    override fun close() {
        resourcePool.close()
    }
}
