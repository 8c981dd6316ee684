/*
 * Holds one measure's metadata: it validates the name, requires a non-empty data format and allows
 * list-valued measures only when nulls are permitted.
 */
package kd.bos.olapServer.metadata

import kd.bos.olapServer.tools.StringValidator

class Measure
internal constructor(

    xId: Int, override val name: String, override val aliases: Collection<String>, internal val position: Int,
        val allowNull: Boolean, val dataType: OlapDataTypes, val IsList: Boolean, val dataFormat: String)
    : AbstractMetadata(xId), IMetadataItem, IAliasedItem {

    init {
        StringValidator.validate(name)
        require(dataFormat.isNotEmpty())
        if (IsList) {
            require(allowNull)
        }
    }

    override fun toString(): String {
        return "Measure[$position]:$name (DataType=$dataType,IsList=$IsList,AllowNull=$allowNull)"
    }

}
