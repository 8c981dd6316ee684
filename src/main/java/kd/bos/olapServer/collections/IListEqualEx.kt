package kd.bos.olapServer.collections

interface IListEqualEx<T> {
    /**
     * Whether the item at index equals value, without building the item.
     */
    fun isValueAtIndex(index: Int, value: T): Boolean
}
