/*
 * Jackson-mapped form of a cube's partition; the secondary constructor turns a built CubePartition
 * back into names.
 */
package kd.bos.olapServer.metadata.builds

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

import kd.bos.olapServer.metadata.CubePartition

/**
 * The partition as cube.json holds it: {"type": "dimensionPartition.v1", "dimensions": [...]}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class PartitionBuilder() {
    /**
     * Used when cube.json leaves out "type".
     */
    var type: String = CubePartition.dimensionPartitionV1
    var dimensions: MutableList<String> = ArrayList()

    constructor(partition: CubePartition) : this() {
        type = partition.type
        // Only names are kept; CubeBuilder.build looks them up case-insensitively and moves those
        // dimensions last.
        partition.dimensions.mapTo(dimensions) { it.name }
    }
}
