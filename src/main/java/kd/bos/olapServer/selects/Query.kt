package kd.bos.olapServer.selects

import kd.bos.olapServer.dataSources.DimensionFilterItem
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.Measure

/**
 * What a query selects, in order: dimensions, measures, then the row index when asked for.
 */
class Query {
	val dimensions = ArrayList<Dimension>()
	val measures = ArrayList<Measure>()
	var includeRowIndexField = false

	/**
	 * Keeps the rows whose member of each item's dimension is one of its members; null keeps
	 * every row.
	 */
	var filter: List<DimensionFilterItem>? = null
}
