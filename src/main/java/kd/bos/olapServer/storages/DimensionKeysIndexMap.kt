/*
 * Stores and finds a cube's row keys in mapped files. A lookup turns each dimension's member
 * position into its fixed number, hashes those numbers and walks one bucket's chain, checking the
 * stored columns. An add assigns fixed numbers, appends them to the columns and the positions to
 * the member indexes, then links the new entry, rebuilding every bucket once the row count passes
 * the bucket count. The scratch array numbers is reused by every lookup and add, so calls on one
 * map cannot interleave across threads.
 */
package kd.bos.olapServer.storages

import java.io.Closeable

import kd.bos.olapServer.collections.HashHelpers
import kd.bos.olapServer.collections.IDataContainer
import kd.bos.olapServer.collections.IGetOrAddStrategy
import kd.bos.olapServer.collections.IMutableIndexMap
import kd.bos.olapServer.collections.IMutableListInt
import kd.bos.olapServer.dataEntities.DimensionKeysBase
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.memoryMappedFiles.MutableArrayInt
import kd.bos.olapServer.memoryMappedFiles.MutableArrayLong
import kd.bos.olapServer.metadata.Cube

/**
 * The row keys of a cube, the index of a key being its row index. Each dimension keeps a column of
 * fixed numbers (maps turn them into member positions) and a member index (indexes, fed
 * positions); a chained hash of the fixed numbers (buckets hold entry index + 1, entries as in
 * HashEntryList) finds a key. owned are closed with the map.
 */
internal class DimensionKeysIndexMap(
    private val cube: Cube,
    private val maps: Array<IMutableFixedNumberMap>,
    private val columns: Array<MappedListInt>,
    private val indexes: Array<IMutableListInt>,
    private val buckets: MutableArrayInt,
    private val entries: MutableArrayLong,
    private val owned: List<Closeable>
) : IMutableIndexMap<IDimensionKeys>, IDataContainer {
    /**
     * One fixed number per dimension, filled by getKeyIndex or add and then read by hash and isAt.
     */
    private val numbers = IntArray(columns.size)

    override val count: Int
        get() = entries.length

    override fun getKeyIndex(key: IDimensionKeys): Int {
        for (i in numbers.indices) {
            numbers[i] = maps[i].tryGetFixedNumberByPosition(key[i])
            // A member with no fixed number yet is in no stored row, so the key is absent without
            // hashing.
            if (numbers[i] < 0) return -1
        }
        val hash = hash(numbers)
        // Before the first add there are no buckets, and bucketOf would divide by zero.
        if (buckets.length == 0) return -1
        // A bucket or link of 0 ends the chain; any other value is entry index + 1.
        var next = buckets[bucketOf(hash)]
        while (next > 0) {
            val index = next - 1
            val entry = entries[index]
            // Comparing the stored hash first skips the column reads for most other keys; isAt
            // confirms an equal hash.
            if ((entry shr 32).toInt() == hash && isAt(index)) return index
            next = entry.toInt()
        }
        return -1
    }

    private fun isAt(index: Int): Boolean {
        for (i in numbers.indices) {
            if (columns[i][index] != numbers[i]) return false
        }
        return true
    }

    override fun getKey(index: Int): IDimensionKeys {
        // The key reads columns on each get, so it maps fixed numbers to positions as the maps
        // stand then.
        return object : DimensionKeysBase(cube) {
            override fun get(dimensionIndex: Int): Int =
                maps[dimensionIndex].getPositionByFixedNumber(columns[dimensionIndex][index])
        }
    }

    override fun getOrAdd(key: IDimensionKeys, strategy: IGetOrAddStrategy?): Int {
        val index = getKeyIndex(key)
        // A null strategy adds; a strategy refusing to add leaves -1 for an absent key.
        return if (index >= 0 || strategy?.canAdd() == false) index else add(key)
    }

    /**
     * Appends key without looking for it; callers check that it is new.
     */
    override fun add(key: IDimensionKeys): Int {
        for (i in numbers.indices) {
            numbers[i] = maps[i].getOrCreateFixedNumber(key[i])
        }
        val index = count
        for (i in numbers.indices) {
            columns[i].add(numbers[i])
            indexes[i].add(key[i])
        }
        // count is entries.length, so this raises count and gives link a slot to write.
        entries.resize(index + 1)
        // Growing buckets keeps rows at most equal to buckets; every earlier entry is relinked
        // from its stored hash, since bucket indexes change with the length.
        if (index + 1 > buckets.length) {
            buckets.resize(HashHelpers.ExpandPrime(index + 1))
            buckets.fill(0)
            for (i in 0 until index) link(i, (entries[i] shr 32).toInt())
        }
        link(index, hash(numbers))
        return index
    }

    private fun link(index: Int, hash: Int) {
        val bucket = bucketOf(hash)
        // The mask stops a negative head from sign-extending over the hash in the high half.
        entries[index] = (hash.toLong() shl 32) or (buckets[bucket].toLong() and 0xFFFFFFFFL)
        // The new entry becomes the bucket's head, so chains run newest first.
        buckets[bucket] = index + 1
    }

    /**
     * Clearing the sign bit keeps the remainder non-negative for negative hashes.
     */
    private fun bucketOf(hash: Int): Int = (hash and 0x7FFFFFFF) % buckets.length

    private fun hash(numbers: IntArray): Int {
        var result = 1
        // Overflow wraps; e.g. numbers [2, 3] give (31 + 2) * 31 + 3 = 1026.
        for (n in numbers) result = 31 * result + n
        return result
    }

    override fun force() {
        maps.forEach { (it as? IDataContainer)?.force() }
        columns.forEach { it.force() }
        indexes.forEach { (it as? IDataContainer)?.force() }
        buckets.force()
        entries.force()
    }

    override fun close() {
        // Forcing before the closes keeps what was written.
        force()
        columns.forEach { it.close() }
        indexes.forEach { (it as? Closeable)?.close() }
        buckets.close()
        entries.close()
        owned.forEach { it.close() }
    }
}
