package kd.bos.olapServer.metadata

import java.util.UUID

import kd.bos.olapServer.common.dynamicCalcEnabled
import kd.bos.olapServer.computingEngine.multiDimensionAgg.MultiDimensionAggUnit
import kd.bos.olapServer.metadata.builds.AggLambdaBuilder

/**
 * A member of a dimension; position is its index in the dimension's members, ID its stable UUID.
 */
class Member internal constructor(
    xId: Int, override val name: String, val ID: UUID, val position: Int,
    val storageType: MemberStorageTypes, val dimension: Dimension, val expression: String?)
    : AbstractMetadata(xId), IMetadataItem {

    /**
     * The factors named by a dynamic-calc member's cube.json "expression", e.g. "b + c - d"; a
     * dynamic-calc member among them is replaced by its own expanded factors, all the way down.
     */
    val expandedExpression: MultiDimensionAggUnit by lazy {
        val unit = MultiDimensionAggUnit.create(name, AggLambdaBuilder.parse(expression ?: ""), dimension.members)
        MultiDimensionAggUnit(unit.target, unit.factors.flatMap {
            if (dynamicCalcEnabled && it.member.storageType.isDynamicCalc) it.member.expandedExpression.factors else listOf(it)
        }.toMutableList())
    }

    override fun toString(): String {
        return "Member[$position]:$name ($ID)"
    }

    companion object {
        /**
         * The id kept for "no member"; it always takes fixed number 0.
         */
        val null_ID: UUID = UUID(0L, 0L)
    }
}
