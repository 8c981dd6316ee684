package kd.bos.olapServer.storages

import java.io.Closeable
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write

import kd.bos.olapServer.collections.IAddOrUpdateStrategy
import kd.bos.olapServer.dataEntities.IMeasureValues
import kd.bos.olapServer.common.Paths
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.ByteBufferResource
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBufferProvider
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBufferResource
import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.DimensionCollection
import kd.bos.olapServer.metadata.IPartitionItem
import kd.bos.olapServer.metadata.Member
import kd.bos.olapServer.replication.IRedoRecord
import kd.bos.olapServer.replication.ReplicationManager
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
        val cube = _metadata
        val partition = cube.partition
            ?: return arrayOf(BasicCubeWorkspace(cube, CubeDataStorage(cube, FolderProvider(cubeDataPath)), metadataLock))
        val dims = cube.dimensions
        val subCube = Cube(cube.xId, cube.name, DimensionCollection(Array(dims.count - partition.dimensions.size) { dims[it] }, cube.name),
            cube.measures, null, cube.validDataRules)
        var combinations = listOf(emptyList<Member>())
        for (dim in partition.dimensions) {
            combinations = combinations.flatMap { c -> dim.members.map { c + it } }
        }
        // A partition's rows stay in a folder named by its members' ids, so added members move none.
        return Array(combinations.size) { i ->
            val members = combinations[i]
            val folder = Paths.get(cubeDataPath, "partitions", members.joinToString("_") { it.ID.toString() }).toString()
            val heapName = "heap_${File(folder).name}.yxw"
            val storage = CubeDataStorage(subCube, FolderProvider(folder)) { Paths.get("..", "..", it.name, heapName).toString() }
            PartitionCubeWorkspace(subCube, storage, metadataLock, PartitionItem(i, members))
        }
    }

    private class PartitionItem(override val position: Int, private val members: List<Member>) : IPartitionItem {
        override fun getFixedMember(dimension: Dimension): Member = members.first { it.dimension.name == dimension.name }
    }

    /**
     * The files of a folder, created on first use.
     */
    private class FolderProvider(private val folder: String) : IByteBufferProvider {
        override fun getOrCreate(path: String, isReadOnly: Boolean): IByteBufferResource {
            File(folder, path).parentFile.mkdirs()
            return ByteBufferResource(File(folder, path).path, isReadOnly)
        }

        override fun exist(path: String) = File(folder, path).exists()

        override fun delete(path: String) {
            File(folder, path).delete()
        }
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
     * A writer of the rows of transaction transactionId; observerFactory, given the writer as
     * context, makes the observer told of each change (e.g. a RedoCubeDataObserver).
     */
    fun createInputRowWriter(
        transactionId: Long,
        strategy: IAddOrUpdateStrategy<IMeasureValues>? = null,
        observerFactory: ((ICubeDataObserverContext) -> ICubeDataObserver)? = masterRedoObserver()
    ): IInputRowWriter = CubeInputRowWriter(this, transactionId, strategy, observerFactory)

    /** On a replication master, the rows of a cube not disabled also go to the master's redo log. */
    private fun masterRedoObserver(): ((ICubeDataObserverContext) -> ICubeDataObserver)? =
        if (!ReplicationManager.enableMaster || ReplicationManager.isDisable(cubeId)) null
        else ReplicationManager.master.localRedo.let { redo -> { ctx -> RedoCubeDataObserver(redo, ctx) } }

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
