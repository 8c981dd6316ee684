package kd.bos.olapServer.metadata.builds

import java.util.UUID

import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.metadata.CubePartition

/**
 * Checks the formats a cube.json names and fills the ones it leaves out: a dimension's dataFormat
 * is "rk" for continuous data and "dk" otherwise, its indexFormat "mv3", a measure's dataFormat
 * "object"; members without an id get a new one. path is the cube folder, for messages.
 */
class FileFormatChecker(private val path: String, private val builder: CubeBuilder) {

    fun repair() {
        for (dim in builder.dimensions) {
            if (dim.dataFormat.isEmpty()) {
                dim.dataFormat = if (dim.continuousData) "rk" else "dk"
            }
            checkKnown(dim.dataFormat in dimensionDataFormats, "dimension ${dim.name} dataFormat", dim.dataFormat)
            if (dim.indexFormat.isEmpty()) {
                dim.indexFormat = "mv3"
            }
            checkKnown(dim.indexFormat in dimensionIndexFormats, "dimension ${dim.name} indexFormat", dim.indexFormat)
            for (member in dim.members) {
                if (member.id == null) {
                    member.id = UUID.randomUUID()
                }
            }
        }
        for (measure in builder.measures) {
            if (measure.dataFormat.isEmpty()) {
                measure.dataFormat = "object"
            }
            checkKnown(measure.dataFormat in measureDataFormats, "measure ${measure.name} dataFormat", measure.dataFormat)
        }
        builder.partition?.let {
            checkKnown(it.type == CubePartition.dimensionPartitionV1, "partition type", it.type)
        }
    }

    private fun checkKnown(known: Boolean, what: String, value: String) {
        if (!known) {
            throw NotSupportedException("$path: $what \"$value\" is not supported.")
        }
    }

    private companion object {
        val dimensionDataFormats = setOf("dk", "rk")
        val dimensionIndexFormats = setOf("mv3")
        val measureDataFormats = setOf("object")
    }
}
