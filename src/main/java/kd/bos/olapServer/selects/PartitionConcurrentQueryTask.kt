package kd.bos.olapServer.selects

import java.io.Closeable
import java.util.concurrent.atomic.AtomicBoolean

import kd.bos.olapServer.query.QuerySession
import kd.bos.olapServer.storages.PartitionCubeWorkspace

/**
 * One partition of a partition query, taken by one reader at a time while readers run in
 * parallel.
 */
class PartitionConcurrentQueryTask(
	val session: QuerySession,
	val index: Int,
	val subWorkspace: PartitionCubeWorkspace
) {
	/** Nanoseconds spent waiting for the partition's lock. */
	var lockTime: Long = 0
		private set

	private val _entered = AtomicBoolean()
	private var _lock: Closeable? = null

	/** Whether the partition can be entered without waiting: no reader has claimed it. */
	fun canQuickEnter(): Boolean = !_entered.get()

	/** Claims the partition for the calling reader, once, taking its data read lock. */
	fun tryEnter(): Boolean {
		if (!_entered.compareAndSet(false, true)) return false
		val start = System.nanoTime()
		_lock = subWorkspace.dataLock.getReadLock()
		lockTime += System.nanoTime() - start
		return true
	}

	/** Releases what tryEnter took; safe to call more than once, entered or not. */
	fun close() {
		_lock?.close()
		_lock = null
	}
}
