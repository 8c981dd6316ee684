package kd.bos.olapServer.storages

import java.io.Closeable
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write

import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.replication.IRedoRecord
import kd.bos.olapServer.storages.plugins.PluginCollection
import kd.bos.olapServer.transactions.TransactionManager

/**
 * One cube opened from its folder cubeDataPath: its metadata and its rows, held by one
 * sub-workspace per partition (a single BasicCubeWorkspace without partitions).
 */
class CubeWorkspace(val cubeDataPath: String, val cubeId: Int) : Closeable {
    /**
     * Opens a cube folder outside an OLAP workspace; cubeId is then -1.
     */
    constructor(cubeDataPath: String) : this(cubeDataPath, -1)

    private val _metadataLock = ReentrantReadWriteLock()

    val metadataLock: ICubeMetadataLock = object : ICubeMetadataLock {
        override fun <T> enterRead(action: () -> T): T = _metadataLock.read(action)

        override fun hasHolder(): Boolean = _metadataLock.readLockCount > 0 || _metadataLock.isWriteLocked
    }

    private val _metadataDatabase: IMetadataDatabase = IMetadataDatabase.readFrom(cubeDataPath)

    @Volatile
    private var _metadata: Cube = _metadataDatabase.build()

    val metadata: Cube
        get() = _metadata

    val transactionManager = TransactionManager()

    /**
     * The redo records of this cube waiting to be replayed on a replication slave.
     */
    val ReplayRedo = ReplayRedoQueue()

    class ReplayRedoQueue {
        val recordQueue = LinkedBlockingQueue<IRedoRecord>()

        private val _latch = AtomicBoolean()

        /**
         * Takes the latch of the one replay job the cube may run at a time; false when it is held.
         */
        fun tryLatch(): Boolean = _latch.compareAndSet(false, true)

        fun unLatch() {
            _latch.set(false)
        }
    }

    /**
     * The workspace's plugins; their context is the workspace.
     */
    val plugins = PluginCollection<Closeable, CubeWorkspace>(this)

    @Volatile
    private var _subWorkspaces: Array<AbstractCubeWorkspace> = openSubWorkspaces()

    val subWorkspaces: Iterator<AbstractCubeWorkspace>
        get() = _subWorkspaces.iterator()

    private var _isClosed = false

    /**
     * One sub-workspace per partition of metadata, or one BasicCubeWorkspace.
     */
    private fun openSubWorkspaces(): Array<AbstractCubeWorkspace> {
        TODO("#4")
    }

    /**
     * Rereads the metadata after it was altered and reopens the rows against it.
     */
    fun onMetadataUpdated() {
        _metadataLock.write {
            _metadata = _metadataDatabase.build()
            val oldWorkspaces = _subWorkspaces
            _subWorkspaces = openSubWorkspaces()
            oldWorkspaces.forEach { it.close() }
        }
    }

    fun gc() {
        _subWorkspaces.forEach { it.gc() }
    }

    /**
     * Closes the rows, the plugins and the metadata; a second call does nothing.
     */
    override fun close() {
        synchronized(this) {
            if (_isClosed) return
            _isClosed = true
        }
        _metadataLock.write {
            _subWorkspaces.forEach { it.close() }
            plugins.close()
            _metadataDatabase.close()
        }
    }
}
