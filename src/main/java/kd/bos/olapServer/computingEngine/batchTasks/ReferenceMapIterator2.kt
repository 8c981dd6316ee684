package kd.bos.olapServer.computingEngine.batchTasks

import kd.bos.olapServer.collections.IReferenceIterator
import kd.bos.olapServer.selects.IQueryReader

/**
 * Moves the reader row by row and gives, as current, what map makes of the reader at that row.
 */
class ReferenceMapIterator2<T>(private val reader: IQueryReader, private val map: (IQueryReader) -> T)
    : IReferenceIterator<T> {
    private var _current: T? = null

    override fun next(): Boolean {
        if (!reader.next()) {
            return false
        }
        _current = map(reader)
        return true
    }

    @Suppress("UNCHECKED_CAST")
    override val current: T
        get() = _current as T
}
