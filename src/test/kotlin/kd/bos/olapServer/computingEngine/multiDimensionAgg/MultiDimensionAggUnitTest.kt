/*
 * Builds a one-dimension cube from JSON whose Account members include DynamicCalc ones (d = b - c,
 * e with an empty expression, f = a + d). It tests how an AggExpression becomes a
 * MultiDimensionAggUnit whose factors expand DynamicCalc members down to stored ones, and which
 * factors add and check accept.
 */
package kd.bos.olapServer.computingEngine.multiDimensionAgg

import java.util.UUID
import kd.bos.olapServer.dataSources.AggExpression
import kd.bos.olapServer.metadata.builds.CubeBuilder
import kd.bos.olapServer.tools.JsonHelper
import kd.bos.olapServer.tools.Res
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test

class MultiDimensionAggUnitTest {
    /**
     * A member given an expression is marked DynamicCalc; the others carry only a name and a
     * random id.
     */
    private fun member(name: String, expression: String? = null) = """{"name":"$name","id":"${UUID.randomUUID()}"""" +
            (if (expression == null) "" else ""","storageType":"DynamicCalc","expression":"$expression"""") + "}"

    private val cube = JsonHelper.mapper.readValue("""{"name":"c","measures":[],"dimensions":[{"name":"Account",
        "dataFormat":"dk","indexFormat":"mv3","members":[${member("a")},${member("b")},${member("c")},
        ${member("d", "b - c")},${member("e", "")},
        ${member("f", "a + d")},${member("t")}]}]}""", CubeBuilder::class.java).build()
    private val account = cube.dimensions["Account"]

    private fun create(left: String, vararg right: String) = MultiDimensionAggUnit.create(account,
        AggExpression().apply { expressLeft = left; right.forEach { add(it) } })

    @Test
    fun unitFromExpressionExpandsDynamicCalcFactors() {
        val unit = create("a", "b", "d")!!
        // b gives +b and d expands to +b -c, so the factors are +b +b -c, and factor index 2 is c.
        assertEquals("a = +b +b -c", unit.toString())
        assertSame(account.members["c"], unit.factors[2].member)
        // A DynamicCalc member on the left side yields no unit, and an unknown member name on the
        // right throws.
        assertNull(create("d", "a"))
        assertThrows(NoSuchElementException::class.java) { create("a", "x") }
    }

    @Test
    fun nestedDynamicCalcMembersExpandAllTheWayDown() {
        assertEquals("f = +a +b -c", account.members["f"].expandedExpression.toString())
        val unit = create("t", "a", "f")!!
        // f expands to a + (b - c), so t from a and f becomes +a +a +b -c.
        assertEquals("t = +a +a +b -c", unit.toString())
        // Applied to a row holding a = 1, b = 10, c = 3 (d and f hold nothing): 1 + 1 + 10 - 3.
        val row = mapOf("a" to 1, "b" to 10, "c" to 3)
        assertEquals(9, unit.factors.sumOf { (if (it.operator == AggOperators.SUBTRACT) -1 else 1) * (row[it.member.name] ?: 0) })
    }

    @Test
    fun dynamicCalcExpressionBuildsThroughLambdaAndSurvivesTheBuilder() {
        assertEquals("d = +b -c", account.members["d"].expandedExpression.toString())
        // A cube built again from the first through CubeBuilder keeps the expression.
        val again = CubeBuilder(cube).build().dimensions["Account"].members["d"]
        assertEquals("d = +b -c", again.expandedExpression.toString())
    }

    @Test
    fun addTakesOnlyPlusAndSubtractAndCheckRefusesNoFactors() {
        val unit = MultiDimensionAggUnit(account.members["a"])
        assertEquals(Res.multiDimensionAggUnitException_2, assertThrows(RuntimeException::class.java) { unit.check() }.message)
        val multiply = AggFactor(-1, account.members["b"], -1, AggOperators.MULTIPLY)
        assertEquals(Res.multiDimensionAggUnitException_1, assertThrows(RuntimeException::class.java) { unit.add(multiply) }.message)
        unit.add(AggFactor(-1, account.members["b"], -1, AggOperators.SUBTRACT))
        unit.check()
        assertEquals("a = -b", unit.toString())
        // e's expression is empty, so a unit built with e on the right side must throw in create
        // or check.
        assertThrows(RuntimeException::class.java) { create("a", "e")!!.check() }
    }
}
