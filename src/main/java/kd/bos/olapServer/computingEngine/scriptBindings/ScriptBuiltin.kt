package kd.bos.olapServer.computingEngine.scriptBindings

import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode
import kd.bos.olapServer.common.undefined

/**
 * Functions scripts call (see FelScriptBuiltin). Numbers are computed as BigDecimal; except in
 * decimal, a null or undefined operand gives null.
 */
object ScriptBuiltin {
    /** The value as a BigDecimal: numbers (Decimal6f too) and numeric text; zero when empty. */
    fun decimal(value: Any?): BigDecimal = toDecimal(value) ?: BigDecimal.ZERO

    private fun toDecimal(value: Any?): BigDecimal? = when (value) {
        null, undefined -> null
        is BigDecimal -> value
        is Number -> BigDecimal(value.toString())
        is String -> if (value.isBlank()) null else BigDecimal(value.trim())
        else -> throw IllegalArgumentException("Not a number: $value")
    }

    fun abs(value: Any?): Any? = toDecimal(value)?.abs()

    /** True for null, undefined and empty text. */
    fun isEmpty(value: Any?): Boolean =
        value == null || value === undefined || (value is CharSequence && value.isEmpty())

    /** Rounds half up to digits decimal places. */
    fun round(value: Any?, digits: Int): Any? = toDecimal(value)?.setScale(digits, RoundingMode.HALF_UP)

    /** left / right, or valueOnRightIsZero when right is zero or empty. */
    fun div(left: Any?, right: Any?, valueOnRightIsZero: Any?): Any? {
        val divisor = toDecimal(right)
        if (divisor == null || divisor.signum() == 0) return valueOnRightIsZero
        return toDecimal(left)?.divide(divisor, MathContext.DECIMAL128)
    }

    /** As div, with the quotient rounded half up to digits decimal places. */
    fun div(left: Any?, right: Any?, valueOnRightIsZero: Any?, digits: Int): Any? {
        val divisor = toDecimal(right)
        if (divisor == null || divisor.signum() == 0) return valueOnRightIsZero
        return toDecimal(left)?.divide(divisor, digits, RoundingMode.HALF_UP)
    }
}
