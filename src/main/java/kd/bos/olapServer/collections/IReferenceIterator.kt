package kd.bos.olapServer.collections

/**
 * Moves with next; current is valid after next returned true and may be reused by the next move.
 */
interface IReferenceIterator<T> {
    fun next(): Boolean

    val current: T
}
