/*
 * Hands out MappedByteBuffer slices of one shared mapping, each starting at 0 and limited to the
 * requested size. A counter tracks slices that have not been released, and isActive reports
 * whether any remain.
 */
package kd.bos.olapServer.memoryMappedFiles.byteBufferProviders

import java.nio.MappedByteBuffer
import kd.bos.olapServer.tools.Res

class SharedMappedByteBuffer(private val realBuffer: MappedByteBuffer) {
    val capacity: Int
        get() = realBuffer.capacity()
    private var activeCount = 0

    fun create(
        size: Int
    ): MappedByteBuffer {
        if (!(0 <= size && size <= realBuffer.capacity())) {
            throw Res.getIndexOutOfBoundsException(Res.CommonException_2, size, realBuffer.capacity())
        }
        // clear() resets position and limit, so each slice starts at byte 0 whatever the previous
        // caller left behind.
        realBuffer.clear()
        realBuffer.position(0)
        realBuffer.limit(size)
        val result = realBuffer.slice() as MappedByteBuffer
        activeCount++
        return result
    }

    fun tryRelease(
        buffer: MappedByteBuffer,
        createBy: Any?
    ): Boolean {
        // Only a buffer whose creator is this same mapping is counted down; for any other creator,
        // the method returns false and changes nothing.
        if (createBy === realBuffer) {
            buffer.limit(buffer.capacity())
            activeCount--
            return true
        }
        return false
    }

    val isActive: Boolean
        get() = activeCount > 0
}
