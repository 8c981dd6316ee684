/*
 * Array-backed measure collection naming its parent as Cube[parentName].
 */
package kd.bos.olapServer.metadata

class MeasureCollection(elements: Array<Measure>, private val parentName: String)
    : ArrayMetadataCollection<Measure>(elements) {
    override fun getParentName() = "Cube[$parentName]"

}
