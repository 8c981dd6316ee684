/*
 * Checks the 7-bit variable-length integer encoding of `BytesTransform`. Each byte carries 7 value
 * bits, so the byte count grows by one at every power of 128. The tests cover the written lengths,
 * read-back at a nonzero offset, the exact bytes for one value, refusal of negatives, and a
 * `BigInteger` needing 64 bits.
 */
package kd.bos.olapServer.memoryMappedFiles.dynamicData

import java.math.BigInteger
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class BytesTransformTest {
    @Test
    fun sevenBitEncodingRoundTripsWithTheDocumentedLengths() {
        val buffer = ByteArray(20)
        // Each bound sits on either side of a power of 128: 127 fits in 1 byte and 128 needs 2;
        // 16383 = 128² − 1 needs 2 and 16384 needs 3. `Long.MAX_VALUE` has 63 bits, so it needs
        // ceil(63 / 7) = 9 bytes.
        val lengths = mapOf(0L to 1, 127L to 1, 128L to 2, 300L to 2, 16383L to 2, 16384L to 3,
            2097151L to 3, 2097152L to 4, 268435455L to 4, Long.MAX_VALUE to 9)
        for ((value, length) in lengths) {
            // Writing at offset 3 checks that the encoder and decoder honour the start index and
            // not just position 0.
            assertEquals(length, BytesTransform.write7BitEncodedLong(value, buffer, 3), "$value")
            assertEquals(value, BytesTransform.Read7BitEncodedLong(buffer, 3))
        }
        BytesTransform.write7BitEncodedLong(300, buffer, 0)
        // 300 is binary 10_0101100. The low 7 bits give 0x2C, and the continuation bit makes it
        // 0xAC; 300 >> 7 = 2 leaves the final byte 0x02.
        assertEquals(0xAC.toByte(), buffer[0])
        assertEquals(0x02.toByte(), buffer[1])
        // Negative longs are refused, not encoded.
        assertThrows<IllegalArgumentException> { BytesTransform.write7BitEncodedLong(-1, buffer, 0) }
    }

    @Test
    fun bigIntegerAboveLongUsesTheSixtyFourthBit() {
        val buffer = ByteArray(20)
        // 2^63 + 5 needs all 64 bits, one more than any non-negative long.
        val value = BigInteger.ONE.shiftLeft(63).add(BigInteger.valueOf(5))
        // 64 bits take ceil(64 / 7) = 10 bytes.
        assertEquals(10, BytesTransform.write7BitEncodedBigInteger(value, buffer, 0))
        // Read back as a long, the value equals `value.toLong()`, which wraps to `Long.MIN_VALUE +
        // 5`.
        assertEquals(value.toLong(), BytesTransform.Read7BitEncodedLong(buffer, 0))
        // A small `BigInteger` is encoded just like the long 300, in 2 bytes.
        assertEquals(2, BytesTransform.write7BitEncodedBigInteger(BigInteger.valueOf(300), buffer, 0))
    }
}
