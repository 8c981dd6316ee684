package kd.bos.olapServer.memoryMappedFiles

import java.io.Closeable
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.metadata.Cube

/**
 * The dimension keys of a cube read back from a zipped int list of a keys backup.
 */
class ZipIntDimensionKeysList(private val cube: Cube, private val listMetadata: ListMetadata) : Closeable {
    val count: Int
        get() = TODO("#7")

    operator fun get(index: Int): IDimensionKeys {
        TODO("#7")
    }

    override fun close() {
        listMetadata.close()
    }
}
