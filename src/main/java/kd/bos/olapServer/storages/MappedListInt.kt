package kd.bos.olapServer.storages

import kd.bos.olapServer.collections.IDataContainer
import kd.bos.olapServer.collections.IMutableCanSetListInt
import kd.bos.olapServer.memoryMappedFiles.MutableArrayInt

/**
 * A list of ints kept in an array file; the array length is the count.
 */
internal class MappedListInt(private val array: MutableArrayInt) : IMutableCanSetListInt, IDataContainer {
    override val count: Int
        get() = array.length

    override fun get(index: Int): Int = array[index]

    override fun set(index: Int, value: Int) {
        array[index] = value
    }

    override fun add(value: Int): Int {
        val index = array.length
        array.resize(index + 1)
        array[index] = value
        return index
    }

    override fun force() = array.force()

    /**
     * Forces first, so a list closed by the pool's gc keeps what was written.
     */
    override fun close() {
        array.force()
        array.close()
    }
}
