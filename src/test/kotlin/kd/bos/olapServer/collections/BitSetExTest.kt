/*
 * Checks BitSetEx: growth past its initial capacity, length after clears, next-set-bit search, and
 * and, or and andNot between sets whose highest bits differ.
 */
package kd.bos.olapServer.collections

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class BitSetExTest {
    private fun bits(vararg indexes: Int) = BitSetEx(0).apply { indexes.forEach { set(it) } }

    @Test
    fun setGrowsPastCapacityAndClearShrinksLength() {
        val set = bits(1, 2, 3, 70, 200)
        assertEquals("{1, 2, 3, 70, 200}", set.toString())
        assertEquals(5, set.cardinality)
        // The length is the highest set bit plus one: 200 gives 201, and after 200 is cleared it
        // is 70 + 1 = 71.
        assertEquals(201, set.getLength())
        assertEquals(70, set.nextSetBit(4))
        assertEquals(-1, set.nextSetBit(201))
        set.clear(200)
        assertEquals(71, set.getLength())
        set.set(70, false)
        assertFalse(set[70])
        // With 70 cleared as well, no bit at or above 4 is left.
        assertEquals(-1, set.nextSetBit(4))
        set.clear()
        assertTrue(set.isEmpty())
        assertThrows<IndexOutOfBoundsException> { set.set(-1) }
    }

    @Test
    fun andOrAndNotWorkOnSetsOfDifferentLengths() {
        val long = bits(1, 64, 130)
        val short = bits(1, 5)
        // Every operation runs on a clone, so long and short keep their bits for the later checks.
        val and = long.clone().apply { and(short) }
        assertEquals("{1}", and.toString())
        val or = short.clone().apply { or(long) }
        assertEquals("{1, 5, 64, 130}", or.toString())
        val andNot = long.clone().apply { andNot(short) }
        assertEquals("{64, 130}", andNot.toString())
        // or is a superset of long, while short lacks 64 and 130.
        assertTrue(or.containsAll(long))
        assertFalse(short.containsAll(long))
        // clones do not share storage
        assertEquals("{1, 64, 130}", long.toString())
    }
}
