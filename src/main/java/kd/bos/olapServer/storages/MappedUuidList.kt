/*
 * Stores UUIDs in a mapped long array, UUID i at slots 2i (most significant bits) and 2i + 1
 * (least significant bits), rebuilding each UUID on read.
 */
package kd.bos.olapServer.storages

import java.util.UUID

import kd.bos.olapServer.collections.IDataContainer
import kd.bos.olapServer.collections.IMutableList
import kd.bos.olapServer.memoryMappedFiles.MutableArrayLong

/**
 * A list of UUIDs kept in an array file, two longs each.
 */
internal class MappedUuidList(private val array: MutableArrayLong) : IMutableList<UUID>, IDataContainer {
    override val count: Int
        get() = array.length / 2

    override fun get(index: Int): UUID {
        return UUID(array[index * 2], array[index * 2 + 1])
    }

    override fun add(value: UUID): Int {
        val index = count
        // Grows by two slots before writing; e.g. with count 3 the array becomes 8 long and slots
        // 6 and 7 are written.
        array.resize(index * 2 + 2)
        array[index * 2] = value.mostSignificantBits
        array[index * 2 + 1] = value.leastSignificantBits
        return index
    }

    override fun force() = array.force()

    override fun close() {
        // Forcing before closing keeps what was written.
        array.force()
        array.close()
    }
}
