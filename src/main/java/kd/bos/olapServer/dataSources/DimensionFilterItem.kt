package kd.bos.olapServer.dataSources

/**
 * Keeps the rows whose member of dimension dimensionName is one of members.
 */
class DimensionFilterItem(val dimensionName: String, val members: Array<String>) {
    companion object {
        fun addFilter(filters: MutableList<DimensionFilterItem>, dimensionName: String, members: Array<String>) {
            filters.add(DimensionFilterItem(dimensionName, members))
        }
    }
}
