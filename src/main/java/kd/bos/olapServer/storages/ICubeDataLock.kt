package kd.bos.olapServer.storages

import java.io.Closeable

/**
 * The lock on a cube's rows.
 */
interface ICubeDataLock {
    /**
     * Takes the read lock; closing the result releases it.
     */
    fun getReadLock(): Closeable
}
