package kd.bos.olapServer.query.models

/**
 * Rewrites a query filter into an equivalent one that is cheaper to evaluate.
 */
class ModelOptimizer(private val filter: Any?) {

    fun optimize(): Any? {
        if (filter == null) return null
        TODO("#6")
    }
}
