/*
 * Checks that MeasureFieldWriter turns the current value of a measure field into JSON through a
 * Jackson generator. One writer is built per generator and called once per value, reading whatever
 * the shared field holds at that moment, so current is set before each write. Each supported type
 * produces one array element, and a Character makes write throw.
 */
package kd.bos.olapServer.selects

import com.fasterxml.jackson.core.JsonFactory
import java.io.StringWriter
import java.math.BigDecimal
import org.decimal4j.immutable.Decimal6f
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class MeasureFieldWriterTest {
    /**
     * Anonymous field whose mutable current is the only input the writer reads; both tests
     * overwrite it.
     */
    private val field = object : IMeasureSelectField {
        override val name = "m"
        override var current: Any? = null
    }

    @Test
    fun writesEachValueTypeAsJson() {
        val out = StringWriter()
        JsonFactory().createGenerator(out).use { gen ->
            val writer = MeasureFieldWriter(field, gen)
            gen.writeStartArray()
            for (v in listOf(null, "a\"b", true, 7, 8L, 1.5f, 2.25, BigDecimal("3.10"),
                Decimal6f.valueOf(1.25), Decimal6f.valueOf(3), Decimal6f.valueOf(-0.5))) {
                field.current = v
                writer.write()
            }
            gen.writeEndArray()
        }
        // Traced: the quote inside "a\"b" is escaped, BigDecimal("3.10") keeps its scale, and
        // Decimal6f.valueOf(3) prints as 3 with no fraction digits.
        assertEquals("""[null,"a\"b",true,7,8,1.5,2.25,3.10,1.25,3,-0.5]""", out.toString())
    }

    @Test
    fun refusesOtherTypes() {
        JsonFactory().createGenerator(StringWriter()).use { gen ->
            field.current = 'c'
            val ex = assertThrows<RuntimeException> { MeasureFieldWriter(field, gen).write() }
            assertTrue(ex.message!!.startsWith("Value type class java.lang.Character is not supported"), ex.message)
        }
    }
}
