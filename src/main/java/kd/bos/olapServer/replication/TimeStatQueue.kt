package kd.bos.olapServer.replication

/**
 * The last `capacity` redo pages reached by replay, each with the time (ms) it was reached.
 */
class TimeStatQueue(private val capacity: Int) {
    private val _ends = ArrayDeque<Pair<Long, Long>>(capacity)

    @Synchronized
    fun setEnd(lsn: Long) {
        if (_ends.size == capacity) {
            _ends.removeFirst()
        }
        _ends.addLast(lsn to System.currentTimeMillis())
    }
}
