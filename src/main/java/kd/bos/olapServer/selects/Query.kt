package kd.bos.olapServer.selects

import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.Measure

/**
 * What a query selects, in order: dimensions, measures, then the row index when asked for.
 */
class Query {
    val dimensions = ArrayList<Dimension>()
    val measures = ArrayList<Measure>()
    var includeRowIndexField = false

    /** The filter model (#6); null selects every row. */
    var filter: Any? = null
}
