package kd.bos.olapServer.query

/**
 * Walks the partition-local row indexes a query selects.
 */
interface IRowIndexIterator {
    /** The row the iterator stands on, valid after next() returned true. */
    val current: Int

    fun next(): Boolean
}
