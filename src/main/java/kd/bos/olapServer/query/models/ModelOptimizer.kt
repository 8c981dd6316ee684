package kd.bos.olapServer.query.models

import java.util.TreeMap

import kd.bos.olapServer.dataSources.DimensionFilterItem

/**
 * Rewrites a query filter into an equivalent one that is cheaper to evaluate: one item per
 * dimension, holding the members all its items share; null when nothing is filtered.
 */
class ModelOptimizer(private val filter: List<DimensionFilterItem>?) {

    fun optimize(): List<DimensionFilterItem>? {
        if (filter.isNullOrEmpty()) return null
        val members = TreeMap<String, Set<String>>(String.CASE_INSENSITIVE_ORDER)
        for (item in filter) {
            val names = item.members.mapTo(sortedSetOf(String.CASE_INSENSITIVE_ORDER)) { it }
            members[item.dimensionName]?.let { names.retainAll(it) }
            members[item.dimensionName] = names
        }
        return members.map { DimensionFilterItem(it.key, it.value.toTypedArray()) }
    }
}
