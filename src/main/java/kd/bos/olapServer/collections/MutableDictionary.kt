package kd.bos.olapServer.collections

/**
 * Keys in an index map with their values at the same indexes of a list.
 */
open class MutableDictionary<TMap : IMutableIndexMap<K>, TList : IMutableCanSetList<E>, K, E>(
    protected val indexMap: TMap,
    protected val valueList: TList
) : IMutableDictionary<K, E>, IDataContainer {

    override val count: Int
        get() = indexMap.count

    /**
     * Returns the index of an updated key, -(index) - 1 of an added one, or Int.MIN_VALUE when the
     * strategy refused the add.
     */
    override fun addOrUpdate(
        key: K,
        value: E,
        strategy: IAddOrUpdateStrategy<E>?,
        dataObserver: IMutableDictionaryObserver<K, E>?
    ): Int {
        val index = indexMap.getKeyIndex(key)
        if (index >= 0) {
            valueList[index] = if (strategy != null && strategy.getSupportModifiedValue())
                strategy.modifiedValue(valueList[index], value)
            else
                value
            return index
        }
        if (strategy != null && !strategy.canAdd()) {
            return Int.MIN_VALUE
        }
        val addIndex = indexMap.add(key)
        // Keys and values must stay at the same indexes.
        require(valueList.add(value) == addIndex)
        return -addIndex - 1
    }

    override fun force() {
        (indexMap as? IDataContainer)?.force()
        (valueList as? IDataContainer)?.force()
    }

    override fun close() {
        (indexMap as? IDataContainer)?.close()
        (valueList as? IDataContainer)?.close()
    }
}
