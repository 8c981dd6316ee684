package kd.bos.olapServer.metadata.builds

import kd.bos.olapServer.computingEngine.multiDimensionAgg.AggOperators
import kd.bos.olapServer.metadata.xObjectStorages.XObject

/**
 * An aggregation formula as stored: the members it adds or subtracts, in order.
 */
class AggLambdaBuilder(val x: XObject) {
    val factors: MutableList<Factor> = ArrayList()

    /**
     * One term of the formula: the member named name, combined by aggOperator.
     */
    class Factor(val x: XObject, val name: String, val id: Int, val aggOperator: AggOperators)

    companion object {
        /**
         * Reads a member's expression such as "b + c - d" (names hold no + or -); nothing of it is
         * stored, so the ids are -1.
         */
        fun parse(expression: String): AggLambdaBuilder {
            val builder = AggLambdaBuilder(XObject(-1, ""))
            for (m in Regex("([+-]?)([^+-]+)").findAll(expression)) {
                val operator = if (m.groupValues[1] == "-") AggOperators.SUBTRACT else AggOperators.PLUS
                builder.factors.add(Factor(builder.x, m.groupValues[2].trim(), -1, operator))
            }
            return builder
        }
    }
}
