/*
 * Jackson fills these fields from cube.json. The secondary constructor copies a built Dimension
 * back into them, and tempBuild turns them into a new Dimension.
 */
package kd.bos.olapServer.metadata.builds

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

import kd.bos.olapServer.metadata.Dimension

/**
 * A dimension as cube.json holds it (see BenchmarkDataProvider).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class DimensionBuilder() {
    var name: String = ""
    var defaultMemberName: String = ""
    var continuousData: Boolean = false
    var dataFormat: String = ""
    var indexFormat: String = ""
    var allowNull: Boolean = false
    var members: MutableList<MemberBuilder> = ArrayList()

    constructor(dimension: Dimension) : this() {
        name = dimension.name
        defaultMemberName = dimension.defaultMemberName
        continuousData = dimension.continuousData
        dataFormat = dimension.dataFormat
        indexFormat = dimension.indexFormat
        allowNull = dimension.allowNull
        // Each member keeps its UUID, so rebuilding the dimension gives its members the same ids.
        dimension.members.mapTo(members) { MemberBuilder(it) }
    }

    /**
     * Builds the dimension, with its members, at the given position of a cube.
     */
    fun tempBuild(position: Int): Dimension {
        // The xId is -1 because the dimension is not built from a stored object. Dimension builds
        // each member from this list, with its index as position.
        return Dimension(-1, name, position, defaultMemberName, continuousData, dataFormat, indexFormat,
            allowNull, members)
    }
}
