package kd.bos.olapServer.metadata.builds

import java.util.TreeMap

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.databind.JsonNode

import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.metadata.CubePartition
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.DimensionCollection
import kd.bos.olapServer.metadata.MeasureCollection
import kd.bos.olapServer.metadata.ValidDataRules
import kd.bos.olapServer.metadata.xObjectStorages.XObject
import kd.bos.olapServer.tools.JsonHelper

/**
 * A cube's metadata as cube.json holds it (see BenchmarkDataProvider); Jackson reads and writes it
 * as is. In the metadata database it is the content of the root XObject "__root__".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class CubeBuilder() {
    @get:JsonIgnore
    var x: XObject = XObject(1, ROOT_KEY)
        private set

    var name: String = ""
    var dimensions: MutableList<DimensionBuilder> = ArrayList()
    var measures: MutableList<MeasureBuilder> = ArrayList()
    var partition: PartitionBuilder? = null
    var validDataRules: MutableMap<String, List<String>> = LinkedHashMap()

    init {
        x.value = this
    }

    /**
     * Reads the builder from a stored object, which it then owns: saving the session writes this
     * builder back.
     */
    constructor(x: XObject) : this() {
        val content = x.value
        if (content is JsonNode) {
            JsonHelper.mapper.readerForUpdating(this).readValue<CubeBuilder>(content)
        }
        this.x = x
        x.value = this
    }

    /**
     * A builder holding what the cube was built from, under a new root object with the cube's id.
     */
    constructor(cube: Cube) : this() {
        name = cube.name
        cube.dimensions.mapTo(dimensions) { DimensionBuilder(it) }
        cube.measures.mapTo(measures) { MeasureBuilder(it) }
        partition = cube.partition?.let { PartitionBuilder(it) }
        validDataRules.putAll(cube.validDataRules.members)
        x = XObject(cube.xId, ROOT_KEY)
        x.value = this
    }

    /**
     * Builds the cube; partition dimensions are put last, in the partition's order.
     */
    fun build(): Cube {
        val partitionNames = partition?.dimensions ?: emptyList()
        val byName = TreeMap<String, DimensionBuilder>(String.CASE_INSENSITIVE_ORDER)
        for (dim in dimensions) {
            require(byName.put(dim.name, dim) == null) { "Cube[$name]: duplicate dimension ${dim.name}" }
        }
        val partitionBuilders = partitionNames.map {
            requireNotNull(byName[it]) { "Cube[$name]: partition dimension $it is not a dimension" }
        }
        val ordered = dimensions.filter { it !in partitionBuilders } + partitionBuilders
        val dimArray: Array<Dimension> = Array(ordered.size) { ordered[it].tempBuild(it) }
        val measureArray = Array(measures.size) { measures[it].build(it) }
        val cubePartition = partition?.let { p ->
            if (partitionBuilders.isEmpty()) null
            else CubePartition(p.type, Array(partitionBuilders.size) { dimArray[ordered.size - partitionBuilders.size + it] })
        }
        val dimCollection = DimensionCollection(dimArray, name)
        return Cube(x.id, name, dimCollection, MeasureCollection(measureArray, name), cubePartition, ValidDataRules(dimCollection, validDataRules))
    }

    private companion object {
        const val ROOT_KEY = "__root__"
    }
}
