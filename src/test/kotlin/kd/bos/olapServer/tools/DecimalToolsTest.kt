/*
 * Checks that the imported DecimalTools toString extension writes a Decimal6f into a StringBuilder
 * without trailing fractional zeros, for fractions, whole numbers, negatives and zero.
 */
package kd.bos.olapServer.tools

import kd.bos.olapServer.tools.DecimalTools.toString
import org.decimal4j.immutable.Decimal6f
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class DecimalToolsTest {
    /**
     * Parses the text into a Decimal6f and returns whatever the extension wrote.
     */
    private fun text(value: String) = StringBuilder().also { Decimal6f.valueOf(value).toString(it) }.toString()

    @Test
    fun trailingFractionalZerosAreDropped() {
        assertEquals("1.25", text("1.25"))
        assertEquals("3", text("3"))
        assertEquals("100", text("100"))
        assertEquals("-0.5", text("-0.5"))
        assertEquals("0", text("0"))
    }
}
