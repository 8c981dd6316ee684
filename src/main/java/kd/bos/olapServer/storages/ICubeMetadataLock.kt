package kd.bos.olapServer.storages

/**
 * The lock on a cube's metadata.
 */
interface ICubeMetadataLock {
    /**
     * Runs action under the read lock.
     */
    fun <T> enterRead(action: () -> T): T

    /**
     * True while any thread holds the lock.
     */
    fun hasHolder(): Boolean
}
