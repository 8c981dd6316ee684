package kd.bos.olapServer.common

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong

/**
 * Runs tasks (such as flushing mapped files) on background threads. A caller keeps the id that
 * put returned; while that task is still waiting, putting again returns the same id and adds no
 * second task.
 */
object ParallelTaskManager {
    private val _nextId = AtomicLong(0)
    private val _pending = ConcurrentHashMap.newKeySet<Long>()
    private val _executor = Executors.newFixedThreadPool(availableProcessors) { r ->
        Thread(r, "ParallelTaskManager").apply { isDaemon = true }
    }

    fun put(lastTranId: Long, task: () -> Unit): Long {
        if (lastTranId != 0L && _pending.contains(lastTranId)) {
            return lastTranId
        }
        val id = _nextId.incrementAndGet()
        _pending.add(id)
        _executor.execute {
            // The id leaves the pending set before the task runs, so a put made while it runs
            // queues a new task and no change is missed.
            _pending.remove(id)
            task()
        }
        return id
    }
}
