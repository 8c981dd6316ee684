package kd.bos.olapServer.replication

/**
 * Where replay reports each redo page it reaches; nothing reads the pages back, so it keeps none.
 */
class TimeStatQueue {
    fun setEnd(lsn: Long) {
    }
}
