/*
 * Encodes non-negative longs seven bits per byte, low bits first, with the high bit set while more
 * bytes follow. BigIntegers wider than 63 bits are written as a fixed nine-byte low part followed
 * by a varint high part. For example, 300 is written as 0xAC 0x02 and returns 2.
 * Read7BitEncodedLong reverses the encoding for longs.
 */
package kd.bos.olapServer.memoryMappedFiles.dynamicData

import java.math.BigInteger
import kd.bos.olapServer.common.setTrue
import kd.bos.olapServer.common.toLongNoNegative

//0 - 127 ,1字节
//128 - 16383 ,2字节
//16384 - 2097151 ,3字节
//2097152 - 268435455 ,4字节
//不处理负数

object BytesTransform {
    private const val firstLongMark = (1L shl 63) - 1

    fun  write7BitEncodedBigInteger(  value: BigInteger, buffer: ByteArray, start: Int): Int {
        // The low 63 bits go into firstLong and the bits above go into secondLong; a zero
        // secondLong means one plain varint is enough.
        val firstLong = value.toLong() and firstLongMark
        val secondLong = (value shr 63).toLong()
        return if (secondLong == 0L) {
            write7BitEncodedLong(firstLong, buffer, start)
        } else write7BitEncodedAllLong(firstLong, buffer, start) + write7BitEncodedLong(secondLong, buffer, start + 9)
    }


    /**
     * 方法描述 : 由于long最多只能放63位二进制数,64位二进制,实际上是负数
     *
     *  固定写入9个字节,每个字节都设置高位.
     */

    private fun write7BitEncodedAllLong( value: Long, buffer: ByteArray, start: Int): Int {
        require(value >= 0)
        var v = value

        // Nine bytes of seven bits carry exactly 63 bits, and every byte keeps the continuation
        // bit so the reader reaches the ninth byte.
        for (i in start until start + 9 ) {
            buffer[i] = v.or( 0x80L ).toByte()
            v  =  v shr 7
        }
        return 9
    }

    /// Write the given unsigned integer to the given stream in 7-bit format, writing
    /// the least significant bits first, and setting the high bit if more data follows.
    fun write7BitEncodedLong(value: Long, buffer: ByteArray, start: Int): Int {
        require(value >= 0)
        var v = value
        var index = start

        while (v >= 0x80L) {
            buffer[index] = v.or( 0x80L).toByte()
            index++
            v  = v shr 7
        }
        buffer[index] = v.toByte()
        index++
        return index - start //返回写入buffer

    }

    fun Read7BitEncodedLong( buffer: ByteArray, start: Int): Long {

        var count = 0L
        var shift = 0
        var b: Long
        var index = start
        do {
            // After nine bytes the shift reaches 63, so the result is handed to setTrue with bit
            // 63 instead of reading further.
            if (shift == 63) {
                return setTrue(count, 63) ;

            }
            b = toLongNoNegative(buffer[index++])
            // Reading 0xAC 0x02 gives 0x2C from the first byte and then 2 shl 7 = 256, which adds
            // up to 300.
            count = count or ((b and 0x7F) shl shift)
            shift += 7
        } while ((b and 0x80) != 0L)
        return count
    }

}
