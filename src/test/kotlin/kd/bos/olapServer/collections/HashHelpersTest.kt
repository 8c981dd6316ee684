/*
 * Checks HashHelpers prime selection: small requests are served from its prime table, larger ones
 * by an upward search, and ExpandPrime stops at MaxPrimeArrayLength.
 */
package kd.bos.olapServer.collections

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class HashHelpersTest {
    @Test
    fun primesComeFromTheTableThenBySearch() {
        assertEquals(7, HashHelpers.GetPrime(7))
        // 8 maps to 163, the next table prime after 7, and ExpandPrime(7) returns the same.
        assertEquals(163, HashHelpers.GetPrime(8))
        assertEquals(163, HashHelpers.ExpandPrime(7))
        assertTrue(HashHelpers.IsPrime(2))
        assertFalse(HashHelpers.IsPrime(9))
        assertFalse(HashHelpers.IsPrime(4))
        // A request past the table must give a prime at least as large, with p - 1 not divisible
        // by HashPrime.
        val big = HashHelpers.GetPrime(2085579080)
        assertTrue(big >= 2085579080 && HashHelpers.IsPrime(big) && (big - 1) % HashHelpers.HashPrime != 0)
    }

    @Test
    fun expandStopsAtTheCap() {
        assertEquals(HashHelpers.MaxPrimeArrayLength, HashHelpers.ExpandPrime(0x3FF7FFFF))
    }
}
