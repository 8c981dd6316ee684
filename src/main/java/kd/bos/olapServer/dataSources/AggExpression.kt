package kd.bos.olapServer.dataSources

/**
 * An aggregation: the member expressLeft is the sum of the members in expressRight.
 */
class AggExpression {
    var expressLeft: String = ""

    private val _expressRight = ArrayList<Item>()
    val expressRight: List<Item>
        get() = _expressRight

    fun add(memberName: String) {
        _expressRight.add(Item(memberName))
    }

    class Item(val name: String)
}
