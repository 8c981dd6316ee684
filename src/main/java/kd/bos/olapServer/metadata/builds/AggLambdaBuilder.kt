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
}
