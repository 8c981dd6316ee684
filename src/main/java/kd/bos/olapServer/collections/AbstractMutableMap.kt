package kd.bos.olapServer.collections

/**
 * A chained hash map over a bucket array and an entry list. A bucket holds the index + 1 of its
 * newest entry, 0 when empty; each entry links to the one added before it in its bucket. The
 * buckets keep their size, so chains lengthen as entries are added.
 */
abstract class AbstractMutableMap<K, E : HashMapEntry>(private val buckets: IMutableArrayInt, private val entries: IImmutableList<HashMapEntry>) {

    init {
        if (buckets.length == 0) {
            buckets.resize(HashHelpers.GetPrime(HashHelpers.HashPrime))
            buckets.fill(0)
        }
    }

    abstract fun equalsKey(index: Int, key: K): Boolean

    private fun hashOf(key: K): Int = (key?.hashCode() ?: 0) and Int.MAX_VALUE

    /**
     * The entry index of key, or -1.
     */
    fun getKeyIndex(key: K): Int {
        val hash = hashOf(key)
        var index = buckets[hash % buckets.length] - 1
        while (index >= 0) {
            val entry = entries[index]
            if (entry.hashCode == hash && equalsKey(index, key)) {
                return index
            }
            index = entry.next - 1
        }
        return -1
    }

    /**
     * The index of key when present; otherwise adds it through addFunction and returns
     * -(new index) - 1.
     */
    fun getOrAdd(key: K, addFunction: IAddEntryFunction<K>): Int {
        val found = getKeyIndex(key)
        if (found >= 0) {
            return found
        }
        val hash = hashOf(key)
        val bucket = hash % buckets.length
        val index = addFunction.invoke(key, hash, buckets[bucket])
        buckets[bucket] = index + 1
        return -index - 1
    }
}
