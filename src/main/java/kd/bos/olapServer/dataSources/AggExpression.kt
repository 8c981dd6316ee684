package kd.bos.olapServer.dataSources

import kd.bos.olapServer.computingEngine.multiDimensionAgg.AggOperators

/**
 * An aggregation: the member expressLeft is the sum of the members in expressRight, each with
 * its operator.
 */
class AggExpression {
    var expressLeft: String = ""

    private val _expressRight = ArrayList<Item>()
    val expressRight: List<Item>
        get() = _expressRight

    /** Adds a member with PLUS. */
    fun add(memberName: String) {
        _expressRight.add(Item(memberName, AggOperators.PLUS))
    }

    class Item(val name: String, val operator: AggOperators)
}
