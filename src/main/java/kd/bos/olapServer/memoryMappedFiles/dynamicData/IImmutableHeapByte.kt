/*
 * Reads heap byte values that may span chained blocks. get fills the buffer with one block and
 * returns its length, or a negative number whose magnitude is the next block's position when the
 * block is full.
 */
package kd.bos.olapServer.memoryMappedFiles.dynamicData

import java.io.ByteArrayOutputStream

interface IImmutableHeapByte {

        fun get( position: Int , buffer:ByteArray ): Int ;

        fun  getMoreBytes( nextPosition: Int, buffer: ByteArray): ByteArray
        {
            // A negative nextPosition means the caller's buffer already holds a full first block.
            require(nextPosition < 0)

            val offset = nextPosition;
            var len= 0;
            ByteArrayOutputStream().use({ output ->
                run {
                    //负数位置表示数据延续到下一个块,每个完整块写入254字节
                    var next = -offset; len = 254;
                    output.write(buffer, 0, len);
                    // E.g. nextPosition -5: 254 bytes are written, get(5) returns -9 so 254 more
                    // follow, then get(9) returns 30, giving 538 bytes in total.
                    while (next >0) {
                        len = get(next, buffer);
                        if (len < 0) {
                            next = (-len)
                            len = 254;
                        }
                        else{
                            next = 0
                        }
                        output.write(buffer, 0, len);
                    }
                    return output.toByteArray()
                }
            })

        }
}
