package kd.bos.olapServer.storages

import java.io.Closeable

import kd.bos.olapServer.collections.HashMapEntry
import kd.bos.olapServer.collections.IImmutableListHashMapEntry
import kd.bos.olapServer.memoryMappedFiles.MutableArrayLong

/**
 * The entries of the row keys map, one long per row: the key hash in the high half, the index + 1
 * of the next entry of its bucket in the low half.
 */
internal class HashEntryList(private val array: MutableArrayLong) : IImmutableListHashMapEntry, Closeable {
    override val count: Int
        get() = array.length

    override fun get(index: Int): HashMapEntry {
        val value = array[index]
        return HashMapEntry((value shr 32).toInt(), value.toInt())
    }

    override fun close() = array.close()
}
