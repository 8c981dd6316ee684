package kd.bos.olapServer.collections

/**
 * Keys numbered 0 until count in the order they were added.
 */
interface IImmutableIndexMap<K> {
    /**
     * The index of key, or a negative value when absent.
     */
    fun getKeyIndex(key: K): Int

    fun getKey(index: Int): K

    val count: Int
}
