package kd.bos.olapServer.replication

/**
 * Where replay reports each redo page it reaches; nothing reads the pages back, so it keeps none.
 */
class TimeStatQueue(capacity: Int) {
    fun setEnd(lsn: Long) {
    }
}
