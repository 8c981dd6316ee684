package kd.bos.olapServer.query

import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.selects.Query

class QueryBuilder(private val cube: Cube) {
    val query = Query()

    /**
     * Selects the dimension of that name, or else the measure of that name.
     */
    fun addSelectField(name: String) {
        val dimension = cube.dimensions.tryGet(name)
        if (dimension != null) query.dimensions.add(dimension)
        else query.measures.add(cube.measures.get(name))
    }
}
