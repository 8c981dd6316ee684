/*
 * Checks the Fel script engine against a cube binding whose `Account` dimension holds members `a`
 * and `b`. Scripts read values through `FelObjectBinding`, which reaches the anonymous
 * `IComputingScope`, which reads the mutable `values` map, so each test fills `values` before
 * calling `eval`. The tests cover the `value`/`v`, `decimal`, `abs`, `isEmpty`, `round` and `div`
 * built-ins, bare member names in arithmetic, assignments to member names being refused, and the
 * exact error messages for wrong argument counts or types.
 */
package kd.bos.olapServer.computingEngine.scriptBindings

import java.math.BigDecimal
import java.util.UUID
import kd.bos.olapServer.common.undefined
import kd.bos.olapServer.computingEngine.Factor
import kd.bos.olapServer.computingEngine.IComputingScope
import kd.bos.olapServer.function.FunctionManager
import kd.bos.olapServer.metadata.Member
import kd.bos.olapServer.metadata.builds.CubeBuilder
import kd.bos.olapServer.metadata.builds.DimensionBuilder
import kd.bos.olapServer.metadata.builds.MemberBuilder
import kd.bos.olapServer.tools.Res
import kd.olap.fel.context.Var
import org.decimal4j.immutable.Decimal6f
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test

class FelScriptBuiltinTest {
    /**
     * Builds a one-dimension cube, `Account` with members `a` and `b` under random ids, and keeps
     * only that member collection for the binding.
     */
    private val members = CubeBuilder().apply {
        dimensions.add(DimensionBuilder().apply {
            name = "Account"
            listOf("a", "b").mapTo(members) { n -> MemberBuilder().apply { name = n; id = UUID.randomUUID() } }
        })
    }.build().dimensions["Account"].members

    /**
     * Backing store for the scope, keyed as "Account.<member name>"; a key that is missing reads
     * as null.
     */
    private val values = HashMap<String, Any?>()
    /**
     * The scope resolves a factor through its member and a member through the "Account." prefix,
     * so `v('Account.a')` and a bare `a` both end up at `values["Account.a"]`.
     */
    private val scope = object : IComputingScope {
        override fun getValue(name: String) = values[name]
        override fun getValue(factor: Factor) = getValue(factor.member)
        override fun getValue(member: Member) = values["Account." + member.name]
    }
    private val engine = FunctionManager.createDefault().engine
    private val binding = FelObjectBinding(members, scope)

    private fun eval(expression: String) = engine.eval(expression, binding)

    /**
     * Compares with `compareTo`, so scale is ignored ("2.5" equals 2.50). The cast also makes the
     * test fail if a result is not a `BigDecimal`.
     */
    private fun assertDecimal(expected: String, actual: Any?) = assertEquals(0, BigDecimal(expected).compareTo(actual as BigDecimal), "$actual")

    @Test
    fun ratioScriptEvaluatesAgainstTheScope() {
        // The guard returns a literal 0 when the divisor is zero, so no division by zero happens.
        val ratio = "v('Account.a')==0?0:v('Account.b')/v('Account.a')"
        values["Account.a"] = Decimal6f.valueOf(4)
        values["Account.b"] = Decimal6f.valueOf(10)
        // Decimal6f 10 / 4 yields 2.5, and the assertion expects it to equal the Double 2.5.
        assertEquals(2.5, eval(ratio))
        values["Account.a"] = Decimal6f.ZERO
        // With `a` at zero the first branch is taken and the integer literal 0 comes back.
        assertEquals(0, eval(ratio))
    }

    @Test
    fun memberNamesReadTheScopeAndCannotBeSet() {
        // Plain Ints are stored here, so the sum is compared via `Number.toInt()` and not against
        // a fixed numeric type.
        values["Account.a"] = 4
        values["Account.b"] = 10
        assertEquals(14, (eval("a + b") as Number).toInt())
        val message = Res.format(Res.felObjectBindingException_1, "a")
        // Assigning through the map-style setter and through `setVar` must both fail with the same
        // formatted message naming the member.
        assertEquals(message, assertThrows(RuntimeException::class.java) { binding["a"] = 1 }.message)
        assertEquals(message, assertThrows(RuntimeException::class.java) { binding.setVar(Var("a", 1)) }.message)
    }

    @Test
    fun builtinsComputeOnStoredValueTypes() {
        val a = Decimal6f.valueOf(4)
        values["Account.a"] = a
        values["Account.u"] = undefined
        values["Account.z"] = Decimal6f.ZERO
        // `assertSame`: `value` and its alias `v` return the stored object itself, not a converted
        // copy.
        assertSame(a, eval("value('Account.a')"))
        assertSame(a, eval("v('Account.a')"))
        assertDecimal("4", eval("decimal(v('Account.a'))"))
        // "Account.n" is never stored, so `v` yields null, and `decimal` turns that into 0.
        assertDecimal("0", eval("decimal(v('Account.n'))"))
        assertDecimal("2.5", eval("abs(0 - 2.5)"))
        // `abs` of the `undefined` marker yields null rather than a number.
        assertNull(eval("abs(v('Account.u'))"))
        assertEquals(true, eval("isEmpty(v('Account.u'))"))
        // Both `undefined` and a missing value (null) count as empty, while a stored zero does
        // not.
        assertEquals(true, eval("isEmpty(v('Account.n'))"))
        assertEquals(false, eval("isEmpty(v('Account.z'))"))
        // 2.345 rounded to 2 digits is expected as 2.35.
        assertDecimal("2.35", eval("round(2.345, 2)"))
        assertDecimal("2.5", eval("div(10, 4, 0)"))
        // The divisor is a stored zero, so `div` returns its third argument as given (Int 7)
        // without converting it.
        assertEquals(7, eval("div(1, v('Account.z'), 7)"))
        // The optional fourth argument sets the digits: 10 / 3 at 2 digits gives 3.33.
        assertDecimal("3.33", eval("div(10, 3, 0, 2)"))
    }

    @Test
    fun builtinsRefuseWrongArguments() {
        // Usage template; each wrong-arity case below fills it with that built-in's signature
        // text.
        val usage = Res.scriptBuiltinException_1
        // Pairs each bad call with its expected message. Note that `v()` reports under the name
        // `value`, and type errors give the function name, the 1-based argument position and the
        // expected type.
        for ((expression, message) in listOf(
            "v()" to Res.format(usage, "value(v : object) : object"),
            "v('a', 'b')" to Res.format(Res.scriptBuiltException_2, "value"),
            "value(1)" to Res.format(Res.scriptBuiltException_3, "value", 1, "string"),
            "decimal()" to Res.format(usage, "decimal(value: object): object"),
            "abs(1, 2)" to Res.format(usage, "abs(value: object): object"),
            "isEmpty()" to Res.format(usage, "isEmpty(value : object) : bool"),
            "round(1)" to Res.format(usage, "round(value : object, digits : int) : object"),
            "round(1, 'x')" to Res.format(Res.scriptBuiltException_3, "round", 2, "int"),
            "div(1, 2)" to Res.format(usage, "div(left : object, right : object, valueOnRightIsZero : object [, digits : int]) : object"),
            "div(1, 2, 0, 'x')" to Res.format(Res.scriptBuiltException_3, "div", 4, "int"))) {
            // The expression is passed as the assertion message, so a failure names the case that
            // broke.
            assertEquals(message, assertThrows(RuntimeException::class.java) { eval(expression) }.message, expression)
        }
    }
}
