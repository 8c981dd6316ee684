/*
 * Represents an aggregation rule in which one target member is built from a list of factor members
 * of one dimension. The two `create` factories build a unit either from an aggregation expression
 * or from an `AggLambdaBuilder`. When `dynamicCalcEnabled` is on, the expression path skips
 * dynamic-calc targets and splices in the expanded factors of dynamic-calc factors. Callers can
 * add more factors later and should call `check()` to reject a unit with no factors.
 */
package kd.bos.olapServer.computingEngine.multiDimensionAgg

import kd.bos.olapServer.common.dynamicCalcEnabled
import kd.bos.olapServer.dataSources.AggExpression
import kd.bos.olapServer.metadata.AbstractMetadata
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.Member
import kd.bos.olapServer.metadata.MemberCollection
import kd.bos.olapServer.metadata.MemberStorageTypes
import kd.bos.olapServer.metadata.builds.AggLambdaBuilder
import kd.bos.olapServer.tools.Res

class MultiDimensionAggUnit constructor(xId: Int, target: Member, factors: MutableList<AggFactor> = ArrayList())
    : AbstractMetadata(xId) {
    /**
     * Units built through this constructor, or the one below, get id -1 and not an id from
     * metadata.
     */
    constructor(target: Member) : this(-1, target, ArrayList<AggFactor>())

    constructor(target: Member, factors: MutableList<AggFactor>) : this(-1, target, factors)

    /**
     * The caller's list is stored as-is without a copy, so `add()` writes into that same list.
     */
    private val _factors: MutableList<AggFactor> = factors
    val factors: List<AggFactor>
        get() = _factors

    val target: Member = target
    //只允许PLUS/SUBTRACT运算的因子
    fun add(elem: AggFactor) {
        // Any other operator throws before the list is touched, so a rejected factor never gets
        // in.
        if (elem.operator != AggOperators.PLUS
                && elem.operator != AggOperators.SUBTRACT) {
            throw Res.getRuntimeException(Res.multiDimensionAggUnitException_1)
        }
        _factors.add(elem)
    }

    /**
     * `create` can return a unit with an empty list when every factor is dropped, which is why
     * this check exists.
     */
    fun check() {
        if (_factors.isEmpty()) {
            throw Res.getRuntimeException(Res.multiDimensionAggUnitException_2)
        }
    }

    override fun toString(): String {
        // The factors are joined by single spaces using their own `toString()`, so target `T` with
        // two factors prints as "T = <f1> <f2>".
        return this.target.name + " = " + this.factors.joinToString(" ")
    }

    companion object {

        /**
         * Returns null only when the left-hand member is dynamic-calc and `dynamicCalcEnabled` is
         * on; every other case gives a unit with id -1.
         */
        fun create(axisDimension: Dimension, source: AggExpression): MultiDimensionAggUnit? {
            val members = axisDimension.members
            val leftMember = members.get(source.expressLeft)
            if (dynamicCalcEnabled && leftMember.storageType.isDynamicCalc) {
                //动态计算成员不生成汇总单元
                return null
            }
            val aggFactors: MutableList<AggFactor> = ArrayList<AggFactor>()

            for (aggFactorMetaData in source.expressRight) {
                val factorMember = members.get(aggFactorMetaData.name)
                // This is an equality test against `DynamicCalc`, while the left-hand side uses
                // `isDynamicCalc`. A matching factor is replaced by all factors of its expanded
                // expression, not by the member itself.
                if (dynamicCalcEnabled && factorMember.storageType == MemberStorageTypes.DynamicCalc) {
                    val factorExpandedExp = factorMember.expandedExpression
                    aggFactors.addAll(factorExpandedExp.factors)
                    continue
                }
                // Factors for which `createBasicAggFactor` returns null are silently left out.
                AggFactor.createBasicAggFactor(aggFactorMetaData, members)?.let { aggFactors.add(it) }
            }

            return MultiDimensionAggUnit(leftMember, aggFactors)
        }

        /**
         * Takes ids and operators straight from the builder's factors and builds through the
         * constructor. This means `add()`'s PLUS/SUBTRACT rule and the dynamic-calc expansion are
         * not applied here.
         */
        fun create(left: String, aggLambda: AggLambdaBuilder, members: MemberCollection): MultiDimensionAggUnit {
            val factors = aggLambda.factors
            val aggFactors = ArrayList<AggFactor>()
            for (factor in factors) {
                val aggFactor = AggFactor(factor.x.id, members.get(factor.name), factor.id, factor.aggOperator)
                aggFactors.add(aggFactor)
            }
            return MultiDimensionAggUnit(aggLambda.x.id, members.get(left), aggFactors)
        }
    }
}
