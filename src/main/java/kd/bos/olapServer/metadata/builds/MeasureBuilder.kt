/*
 * Jackson fills these fields from cube.json. The secondary constructor copies a built Measure back
 * into them, and build makes a new Measure at a given position.
 */
package kd.bos.olapServer.metadata.builds

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

import kd.bos.olapServer.metadata.Measure
import kd.bos.olapServer.metadata.OlapDataTypes

/**
 * A measure as cube.json holds it: {"name", "dataType", "allowNull", "dataFormat", "isList"}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class MeasureBuilder() {
    var name: String = ""
    var aliases: MutableList<String> = ArrayList()
    var dataType: OlapDataTypes = OlapDataTypes.`object`
    var allowNull: Boolean = true
    var dataFormat: String = ""

    /**
     * Without these annotations, Jackson would read the "is" prefix of the getter as a flag and
     * name the JSON field "list".
     */
    @get:JsonProperty("isList")
    @set:JsonProperty("isList")
    var isList: Boolean = false

    constructor(measure: Measure) : this() {
        name = measure.name
        aliases.addAll(measure.aliases)
        dataType = measure.dataType
        allowNull = measure.allowNull
        dataFormat = measure.dataFormat
        isList = measure.IsList
    }

    fun build(position: Int): Measure {
        // xId is -1, and toList gives the Measure its own copy of the aliases, so later edits to
        // this builder's list do not reach it.
        return Measure(-1, name, aliases.toList(), position, allowNull, dataType, isList, dataFormat)
    }
}
