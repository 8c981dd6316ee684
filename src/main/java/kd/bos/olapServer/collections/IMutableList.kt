package kd.bos.olapServer.collections

interface IMutableList<T> : IImmutableList<T> {
    /**
     * Appends value and returns its index.
     */
    fun add(value: T): Int
}
