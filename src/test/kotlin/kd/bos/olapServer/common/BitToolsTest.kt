package kd.bos.olapServer.common

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class BitToolsTest {
    @Test
    fun bitsAreSetClearedAndReadFromTheLowEnd() {
        assertEquals(Long.MIN_VALUE, setTrue(0L, 63))
        assertEquals(5, setTrue(1, 2))
        assertEquals(1L, setFalse(5L, 2))
        assertEquals(Int.MAX_VALUE, setFalse(-1, 31))
        assertTrue(getBit(Long.MIN_VALUE, 63))
        assertFalse(getBit(5L, 1))
        assertEquals(65535, toIntNoNegative((-1).toShort()))
        assertEquals(255L, toLongNoNegative((-1).toByte()))
    }
}
