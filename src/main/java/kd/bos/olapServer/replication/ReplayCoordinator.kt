/*
 * Replays redo records read from a slave redo file on this thread, fanning per-cube work out to a
 * thread pool. The run loop reads pages and routes each record by type. Insert and update records,
 * and metadata records for a nonzero cube id, go through dispatch into that cube's recordQueue. A
 * pooled job is started only when the cube's latch is free. Metadata records for cube id 0 wait
 * for every job to finish and then replay here, and dealEspecial replays records left queued on
 * cubes whose job has ended.
 */
package kd.bos.olapServer.replication

import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Future
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import kd.bos.olapServer.common.availableProcessors
import kd.bos.olapServer.storages.OlapWorkspace

/**
 * When delayTimeStat is non-null, it receives each page's LSN as its end mark.
 */
class ReplayCoordinator(internal val olap: OlapWorkspace, LSNContext: SlaveLSNContext, path: String, private val delayTimeStat: TimeStatQueue?) : Thread(ReplayCoordinator::class.java.name) {

    private val redoFile: ReadedRedoFile

    @Volatile
    private var enable = true

    @Volatile
    internal var _isError = false
        private set

    /**
     * Holds metadata records whose DDL has not reached its end record, keyed by cube id; only the
     * coordinator thread touches this map.
     */
    private var UnCompleteDdlRecords: HashMap<Int, IRedoRecord> = HashMap()

    /**
     * Cube ids whose pooled job has finished; dealEspecial removes an id once it has replayed that
     * cube's leftover queue, or when the cube no longer exists.
     */
    internal val especial = ConcurrentHashMap<Int, Boolean>()
    /**
     * The latest job future for each cube id; execDDL waits on all of them and then clears the
     * map.
     */
    private val joinJobs = HashMap<Int, Future<Unit>>()

    init {
        this.redoFile = ReadedRedoFile(path, LSNContext)
    }

    fun isError(): Boolean {
        return _isError
    }

    private val isFinished = AtomicBoolean()

    fun isFinished(): AtomicBoolean {
        return isFinished
    }

    override fun run() {
        var count = 0
        isFinished.set(false)
        try {
            // After close clears enable, the loop keeps reading until every pending multi-part DDL
            // has reached its end record.
            while (enable || UnCompleteDdlRecords.size > 0) {
                if (_isError) {
                    break
                }
                val free = olap.checkExecuteByFreeSpace()
                // Stops with the error flag set once checkExecuteByFreeSpace reports 5 * 1024 or
                // less.
                if (free <= 5 * 1024) {
                    this._isError = true
                    break
                }

                if (redoFile.hasNext()) {
                    isFinished.set(false)
                    val page = redoFile.next()
                    delayTimeStat?.setEnd(page.pageLSN)
                    while (page.hasNext()) {
                        val record = page.next()
                        when (record.redoType) {
                            RedoType.METADATA -> dealDDLRecord(record as IDDLRecord)
                            RedoType.INSERT,
                            RedoType.UPDATE ->
                                dispatch(record)
                            RedoType.CubeRecover -> dealCubeRecoverRecord(record as ICubeRecoverRecord)
                            else -> {
                            }
                        }
                        // Leftover queues are also swept every dealEspecialInterval records, so
                        // busy replay still drains cubes whose jobs ended.
                        count++
                        if (count == dealEspecialInterval) {
                            dealEspecial()
                            count = 0
                        }
                    }
                } else {
                    dealEspecial()
                    count = 0

                    // isFinished is true only while no page is waiting; the next page sets it back
                    // to false.
                    isFinished.set(true)
                    // 空转
                    Thread.sleep(10)
                }
            }
            dealEspecial()
        } catch (e: Throwable) {
            _isError = true
            ReplicationManager.logger.error(e) { "重做线程 异常退出。" }
            throw e
        } finally {
            // shutdown lets jobs already queued in the pool finish, and awaitTermination blocks
            // until they do.
            executor.shutdown()
            executor.awaitTermination(60, TimeUnit.DAYS)
            redoFile.close()
            isFinished.set(true)
        }
    }

    private fun dealCubeRecoverRecord(record: ICubeRecoverRecord) {
        try {
            record.replayCubeRecover(olap)
        } catch (e: Exception) {
            _isError = true
        }

    }

    /**
     * For example, a non-final record A for cube 7 is stored; a final record B then becomes
     * B.consolidate(A) and is dispatched, and the entry is removed. Cube id 0 goes to execDDL
     * instead.
     */
    private fun dealDDLRecord(record: IDDLRecord) {
        val ddlRecord = UnCompleteDdlRecords[record.cubeId]
        if (ddlRecord == null) {
            if (record.isEofDDL()) {
                if (record.cubeId == 0) {
                    execDDL(record)
                } else {
                    dispatch(record)
                }
            } else {
                UnCompleteDdlRecords[record.cubeId] = record
            }
        } else {
            val conRecord = record.consolidate(ddlRecord)
            UnCompleteDdlRecords[record.cubeId] = conRecord
            if (record.isEofDDL()) {
                if (record.cubeId == 0) {
                    execDDL(conRecord)
                } else {
                    dispatch(conRecord)
                }
                UnCompleteDdlRecords.remove(record.cubeId)
            }
        }
    }

    private fun dispatch(record: IRedoRecord) {
        val cubeWorkspace = olap.getCubeWorkspaceByCubeId(record.cubeId)
        // 对执行队列进行流控
        while (cubeWorkspace.ReplayRedo.recordQueue.size > maxRedoQueueSize) {
            dealEspecial()
        }

        cubeWorkspace.ReplayRedo.recordQueue.add(record)
        // If the latch is taken, the record only stays queued; a later dealEspecial picks it up
        // once the running job marks the cube in especial.
        if (cubeWorkspace.ReplayRedo.tryLatch()) {
            val job = @Suppress("ObjectLiteralToLambda") submit(object : () -> Unit {
                @Throws(Exception::class)
                override fun invoke() {
                    try {
                        val replayer = RedoReplayer(cubeWorkspace, olap)
                        cubeWorkspace.metadataLock.enterRead {
                            replayer.replayUnderLock()
                        }
                    } catch (e: Exception) {
                        _isError = true
                        ReplicationManager.logger.error(e) { "重做子线程，cube: ${cubeWorkspace.metadata.name}(${cubeWorkspace.cubeId})， 异常退出。" }
                        throw e
                    } finally {
                        // The cube is marked before it is unlatched, so dealEspecial revisits it
                        // for records queued after the replayer stopped reading.
                        synchronized(especial) {
                            especial[record.cubeId] = true
                        }
                        cubeWorkspace.ReplayRedo.unLatch()
                    }
                }
            })

            joinJobs[record.cubeId] = job
        }
    }

    private fun execDDL(record: IDDLRecord) {
        // 首先，等待所有的作业完成。因为DDL会调整cube的基本元数据，此时其他作业肯定都不存在的。保证了cube的元数据不致乱掉。
        for (job in joinJobs.values) {
            // get rethrows a job's failure as ExecutionException, which ends run with the error
            // flag set.
            job.get()
        }

        joinJobs.clear()

        // Records left in a cube's queue after its job stopped reading are replayed first, so the
        // DDL stays in order with them.
        dealEspecial()

        // 然后，在当前线程执行DDL调整元数据
        record.replayDDL(olap)
    }

    /**
     * Replays leftover queues on the calling thread. A cube is skipped when its latch is held, and
     * its id stays in especial when its queue is empty.
     */
    private fun dealEspecial() {
        for ((key, _) in especial) {
            val cubeWorkspace = olap.tryGetByCubeId(key)
            if (cubeWorkspace == null) {
                especial.remove(key)
                continue
            }
            if (cubeWorkspace.ReplayRedo.tryLatch()) {
                if (cubeWorkspace.ReplayRedo.recordQueue.size > 0) {
                    ReplicationManager.logger.info { "dealspecial cubeid $key redoqueue size:${cubeWorkspace.ReplayRedo.recordQueue.size}" }

                    val replayer = RedoReplayer(cubeWorkspace, olap)
                    replayer.executeJob(false)
                    especial.remove(key)
                }
                cubeWorkspace.ReplayRedo.unLatch()
            }
        }

    }

    override fun start() {
        enable = true
        super.start()
    }

    /**
     * Clears enable and waits for run to exit; run has already shut down the pool and closed the
     * redo file by then.
     */
    fun close() {
        enable = false
        this.join()

        executor.shutdown()

        redoFile.close()
    }

    /**
     * Core and maximum sizes are both four times the processor count, and the work queue is
     * unbounded. Because core threads may time out, idle threads end after 5 seconds.
     */
    private val executor = ThreadPoolExecutor(availableProcessors * 4, availableProcessors * 4,
            5L, TimeUnit.SECONDS,
            LinkedBlockingQueue(),
            DefaultThreadFactory()).also { it.allowCoreThreadTimeOut(true) }

    /**
     * Wrapping the function as a Callable lets the Future carry both its result and its exception.
     */
    fun <T> submit(task: () -> T): Future<T> {
        @Suppress("ObjectLiteralToLambda") val callable = object : Callable<T> {
            override fun call(): T {
                return task()
            }
        }
        return executor.submit(callable)
    }

    /**
     * Creates non-daemon, normal-priority threads named replayRedoThread-1, -2 and so on, in the
     * security manager's thread group if one is installed, otherwise in the creating thread's
     * group.
     */
    private class DefaultThreadFactory : ThreadFactory {
        private val group: ThreadGroup
        private val threadNumber = AtomicInteger(1)

        init {
            val s = System.getSecurityManager()
            group = if (s != null) s.getThreadGroup() else Thread.currentThread().getThreadGroup()
        }

        override fun newThread(r: Runnable): Thread {
            val t = Thread(group, r, "replayRedoThread-" + threadNumber.getAndIncrement(), 0)
            if (t.isDaemon()) {
                t.setDaemon(false)
            }
            if (t.getPriority() != Thread.NORM_PRIORITY) {
                t.setPriority(Thread.NORM_PRIORITY)
            }
            return t
        }

    }

    companion object {
        /**
         * 104857600 records pass between periodic leftover sweeps.
         */
        private const val dealEspecialInterval = 100 * 1024 * 1024
        private const val maxRedoQueueSize = 4096
    }
}
