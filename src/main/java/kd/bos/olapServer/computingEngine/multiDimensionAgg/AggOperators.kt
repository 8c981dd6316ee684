package kd.bos.olapServer.computingEngine.multiDimensionAgg

/**
 * How a factor is combined into the aggregate; symbol is how it prints.
 */
enum class AggOperators(val symbol: String) {
    PLUS("+"),
    SUBTRACT("-"),
    MULTIPLY("*"),
    DIVIDE("/")
}
