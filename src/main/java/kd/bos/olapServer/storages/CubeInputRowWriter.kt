package kd.bos.olapServer.storages

import kd.bos.olapServer.collections.IAddOrUpdateStrategy
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.dataEntities.IMeasureValues

/**
 * Writes the rows of one transaction into the sub-workspaces of workspace. A row given with the
 * keys of the whole cube goes to the partition its partition dimensions select; the observer made
 * by observerFactory (with this writer as its context) is told of every change.
 */
internal class CubeInputRowWriter(
    private val workspace: CubeWorkspace,
    override val transactionId: Long,
    override val strategy: IAddOrUpdateStrategy<IMeasureValues>?,
    observerFactory: ((ICubeDataObserverContext) -> ICubeDataObserver)?
) : IInputRowWriter, ICubeDataObserverContext {
    private val observer = observerFactory?.invoke(this)
    private val changed = LinkedHashSet<AbstractCubeWorkspace>()
    private var _partitionId = 0
    private var _keyInPartition: IDimensionKeys? = null
    private var _index = -1
    private var _writeLockTime = 0L

    /**
     * Nanoseconds the data write locks were held.
     */
    override val writeLockTime: Long
        get() = _writeLockTime

    override val cubeId: Int
        get() = workspace.cubeId
    override val partitionId: Int
        get() = _partitionId
    override val tid: Long
        get() = transactionId

    override fun getKeyInPartition(): IDimensionKeys = _keyInPartition!!

    override fun getIndex(): Int = _index

    override fun addOrUpdate(key: IDimensionKeys, value: IMeasureValues): Boolean {
        val sub = select(key)
        val k = inPartition(sub, key)
        val index = write(sub) { it.addOrUpdate(k, value, strategy, null) }
        return when {
            index == Int.MIN_VALUE -> false
            index < 0 -> {
                _index = -index - 1
                observer?.onAdded(k, value)
                true
            }
            else -> {
                _index = index
                observer?.onUpdated(k, value)
                false
            }
        }
    }

    override fun add(key: IDimensionKeys, values: IMeasureValues) = add(select(key), key, values)

    override fun add(partitionId: Int, key: IDimensionKeys, values: IMeasureValues) = add(byPartition(partitionId), key, values)

    private fun add(sub: AbstractCubeWorkspace, key: IDimensionKeys, values: IMeasureValues) {
        val k = inPartition(sub, key)
        _index = write(sub) { it.add(k, values) }
        observer?.onAdded(k, values)
    }

    override fun update(rowIndex: Long, values: IMeasureValues) =
        update(RowIndexUtil.getPartitionPosition(rowIndex), RowIndexUtil.getPartitionRowIndex(rowIndex), values)

    override fun update(partitionId: Int, rowIndex: Int, values: IMeasureValues) {
        val sub = byPartition(partitionId)
        _partitionId = partitionId
        _index = rowIndex
        val key = write(sub) { rows ->
            require(rowIndex in 0 until rows.count) { "rowIndex $rowIndex is not a row of partition $partitionId (${rows.count} rows)." }
            rows.update(rowIndex, values)
        }
        _keyInPartition = key
        observer?.onUpdated(key, values)
    }

    /**
     * Forces every partition written to, then commits the transaction.
     */
    override fun force() {
        for (sub in changed) {
            write(sub) { it.force() }
            observer?.onForcePartition()
        }
        changed.clear()
        observer?.onForce()
        workspace.transactionManager.lastCommittedTransactionId = transactionId
    }

    /**
     * Does nothing: the rows written stay in the partitions' files and are there after a reopen,
     * but only force records the transaction as committed and tells the observer.
     */
    override fun close() {
    }

    private fun select(key: IDimensionKeys): AbstractCubeWorkspace {
        val cube = workspace.metadata
        require(key.count == cube.dimensions.count) { "$key: ${cube.name} has ${cube.dimensions.count} dimensions." }
        val partition = cube.partition
        for (sub in workspace.subWorkspaces) {
            if (sub !is PartitionCubeWorkspace || partition == null) return sub
            if (partition.dimensions.all { sub.partitionItem.getFixedMember(it).position == key[it.position] }) return sub
        }
        throw IllegalArgumentException("$key selects no partition of ${cube.name}.")
    }

    private fun byPartition(partitionId: Int): AbstractCubeWorkspace {
        for (sub in workspace.subWorkspaces) {
            if (((sub as? PartitionCubeWorkspace)?.partitionItem?.position ?: 0) == partitionId) return sub
        }
        throw IllegalArgumentException("Cube ${workspace.metadata.name} has no partition $partitionId.")
    }

    /**
     * key (of the whole cube, or of the partition) cut to the dimensions of sub; it becomes the
     * observer's key in the partition.
     */
    private fun inPartition(sub: AbstractCubeWorkspace, key: IDimensionKeys): IDimensionKeys {
        _partitionId = (sub as? PartitionCubeWorkspace)?.partitionItem?.position ?: 0
        return PartitionKeys(key, sub.metadata.dimensions.count).also { _keyInPartition = it }
    }

    /**
     * Runs action on the rows of sub under its write lock.
     */
    private fun <T> write(sub: AbstractCubeWorkspace, action: (InputRowList) -> T): T {
        return workspace.metadataLock.enterRead {
            val start = System.nanoTime()
            try {
                sub.write { action(sub.resourcePool.inputRowList) }
            } finally {
                _writeLockTime += System.nanoTime() - start
                changed.add(sub)
            }
        }
    }

    /**
     * The first count keys of keys.
     */
    private class PartitionKeys(private val keys: IDimensionKeys, override val count: Int) : IDimensionKeys {
        init {
            require(keys.count >= count) { "$keys has ${keys.count} keys, $count wanted." }
        }

        override fun get(dimensionIndex: Int): Int = keys[dimensionIndex]

        override fun toString(): String = (0 until count).joinToString(",", "[", "]") { keys[it].toString() }
    }
}
