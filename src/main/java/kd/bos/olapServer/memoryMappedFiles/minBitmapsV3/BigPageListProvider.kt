/*
 * Keeps an ordered list of page containers for one path, with container i opened writable from the
 * resource named path_i. The list grows at its end, either by scanning the provider for existing
 * names or by opening the missing indexes up to a requested one. Cloning copies the containers and
 * keeps this instance when nothing changed; force and close pass to each container.
 */
package kd.bos.olapServer.memoryMappedFiles.minBitmapsV3

import kd.bos.olapServer.collections.ICloneable
import kd.bos.olapServer.collections.IDataContainer
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBufferProvider

/**
 * The page containers of a virtual list page, one file each, named path_0, path_1, ...
 */
class BigPageListProvider private constructor(
    private val bufferProvider: IByteBufferProvider,
    private val path: String,
    private val containers: ArrayList<MutableListPage>
) : ICloneable<BigPageListProvider>, IDataContainer {

    /**
     * Opens the containers already on disk.
     */
    constructor(bufferProvider: IByteBufferProvider, path: String) : this(bufferProvider, path, ArrayList()) {
        // The scan stops at the first missing index, so files after a gap are not opened.
        while (bufferProvider.exist(getPath(containers.size))) {
            containers.add(openContainer(containers.size))
        }
    }

    private fun getPath(index: Int): String = "${path}_$index"

    private fun openContainer(index: Int): MutableListPage {
        return MutableListPage(ListPageMetadata(bufferProvider.getOrCreate(getPath(index), false)))
    }

    val containerCount: Int
        get() = containers.size

    fun getContainer(index: Int): MutableListPage = containers[index]

    fun getOrAddContainer(index: Int): MutableListPage {
        // Opens each missing index in order, creating it if needed; with one container, index 2
        // opens path_1 and then path_2.
        while (containers.size <= index) {
            containers.add(openContainer(containers.size))
        }
        return containers[index]
    }

    /**
     * Returns this when no container changed and none was added by another writer.
     */
    override fun clone(): BigPageListProvider {
        val cloned = ArrayList<MutableListPage>(containers.size)
        var changed = false
        for (container in containers) {
            val clone = container.clone()
            if (clone !== container) changed = true
            cloned.add(clone)
        }
        // Picks up resources added since this list was built, starting just after the cloned
        // containers.
        while (bufferProvider.exist(getPath(cloned.size))) {
            cloned.add(openContainer(cloned.size))
            changed = true
        }
        return if (changed) BigPageListProvider(bufferProvider, path, cloned) else this
    }

    override fun force() {
        for (container in containers) container.force()
    }

    override fun close() {
        for (container in containers) container.close()
    }
}
