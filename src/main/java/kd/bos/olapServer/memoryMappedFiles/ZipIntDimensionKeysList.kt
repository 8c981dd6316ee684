package kd.bos.olapServer.memoryMappedFiles

import java.io.Closeable
import kd.bos.olapServer.dataEntities.DimensionKeysBase
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.metadata.Cube

/**
 * The dimension keys of a cube read back from a zipped int list of a keys backup: validCount rows,
 * each the member positions of all dimensions of cube as ints, row after row.
 */
class ZipIntDimensionKeysList(private val cube: Cube, private val listMetadata: ListMetadata) : Closeable {
    val count: Int
        get() = listMetadata.validCount

    operator fun get(index: Int): IDimensionKeys {
        require(index in 0 until count)
        val start = index.toLong() * cube.dimensions.count
        val buffer = listMetadata.contentBuffer
        return object : DimensionKeysBase(cube) {
            override fun get(dimensionIndex: Int): Int = buffer.getInt((start + dimensionIndex) * 4)
        }
    }

    override fun close() {
        listMetadata.close()
    }
}
