package kd.bos.olapServer.dataSources

/**
 * A select command: the dimensions and measures to return and the members each dimension is
 * filtered to.
 */
class SelectCommandInfo {
    val dimensions: MutableList<String> = ArrayList()
    val measures: MutableList<String> = ArrayList()
    val filters: MutableList<DimensionFilterItem> = ArrayList()

    fun addDims(names: Array<String>) {
        dimensions.addAll(names)
    }

    fun addMeasures(names: Array<String>) {
        measures.addAll(names)
    }

    fun addFilter(dimensionName: String, vararg members: String) {
        filters.add(DimensionFilterItem(dimensionName, arrayOf(*members)))
    }
}
