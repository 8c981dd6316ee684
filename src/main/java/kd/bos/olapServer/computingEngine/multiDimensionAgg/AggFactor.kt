package kd.bos.olapServer.computingEngine.multiDimensionAgg

import kd.bos.olapServer.computingEngine.Factor
import kd.bos.olapServer.dataSources.AggExpression
import kd.bos.olapServer.metadata.Member
import kd.bos.olapServer.metadata.MemberCollection

/**
 * One operand of an aggregation unit: a member and the operator it joins with. xId and id are -1
 * for factors not stored in metadata.
 */
class AggFactor(val xId: Int, member: Member, val id: Int, val operator: AggOperators) : Factor(member) {

    override fun toString(): String = operator.symbol + member.name

    companion object {
        /** The member an aggregation expression adds, not stored in metadata. */
        fun createBasicAggFactor(item: AggExpression.Item, members: MemberCollection): AggFactor? =
            AggFactor(-1, members.get(item.name), -1, AggOperators.PLUS)
    }
}
