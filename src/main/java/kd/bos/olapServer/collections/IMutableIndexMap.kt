/*
 * Index map with getOrAdd and add; the one-argument getOrAdd passes a null strategy.
 */
package kd.bos.olapServer.collections

interface IMutableIndexMap<K> : IImmutableIndexMap<K> {
    fun getOrAdd(key: K) = getOrAdd(key, null)
    fun getOrAdd(key: K, strategy: IGetOrAddStrategy?): Int
    fun add(key: K): Int
}
