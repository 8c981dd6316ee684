/*
 * A cube's dimensions; lookup errors name the owner as "Cube[name]".
 */
package kd.bos.olapServer.metadata

class DimensionCollection(elements: Array<Dimension>, private val parentName: String)
    : ArrayMetadataCollection<Dimension>(elements) {

    override fun getParentName() = "Cube[$parentName]"
}
