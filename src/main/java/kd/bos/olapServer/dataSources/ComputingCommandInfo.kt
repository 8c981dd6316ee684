package kd.bos.olapServer.dataSources

/**
 * A computing command: the expressions computed along mainDimName for measure mainMeaName, on the
 * rows that pass filter. Items are AggExpression or FelLambdaExpression.
 */
class ComputingCommandInfo {
    var mainDimName: String = ""
    var mainMeaName: String = ""
    var filter: List<DimensionFilterItem> = emptyList()
    val expressionItems: MutableList<Any> = ArrayList()

    fun addExpression(expression: FelLambdaExpression) {
        expressionItems.add(expression)
    }
}
