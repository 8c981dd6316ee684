/*
 * Extension functions that release a mapped buffer's native memory and zero a buffer's bytes,
 * either all of them or a range. Direct buffers are zeroed with one Unsafe setMemory call at their
 * native address. Heap buffers are zeroed with repeated puts from a shared 128-byte zero array,
 * then a shorter tail put.
 */
@file:Suppress("JAVA_MODULE_DOES_NOT_EXPORT_PACKAGE")

package kd.bos.olapServer.memoryMappedFiles

import java.nio.ByteBuffer
import java.nio.MappedByteBuffer

import jdk.internal.ref.Cleaner
import sun.nio.ch.DirectBuffer

private const val ZeroDataSize = 128
private val ZeroData = ByteArray(ZeroDataSize)

/**
 * If the buffer has no cleaner, nothing happens. Otherwise clean() releases the mapping, so the
 * buffer must not be touched afterwards.
 */
fun MappedByteBuffer.close() {
    val cleaner: Cleaner? = (this as DirectBuffer).cleaner()
    cleaner?.clean()
}

fun ByteBuffer.clearData() {
    // Direct buffers are zeroed in native memory through Unsafe
    if (ByteBufferHelper.directByteBufferClass.isAssignableFrom(javaClass)) {
        val address = ByteBufferHelper.addressMethod.invoke(this) as Long
        ByteBufferHelper.unsafeValue.setMemory(address, capacity().toLong(), 0.toByte())
    } else {
        val lenSource = this.capacity()
        // For example, capacity 300 gives two full 128-byte puts and a 44-byte tail. clear() first
        // moves the position to 0 so the writes cover the whole buffer.
        val forCount = lenSource / ZeroDataSize
        this.clear()
        for (i in 0 until forCount) {
            this.put(ZeroData)
        }
        this.put(ZeroData, 0, lenSource % ZeroDataSize)
    }
}

fun ByteBuffer.clearData(start: Int, end: Int) {
    // Because start must be strictly below end, an empty range fails the check instead of doing
    // nothing.
    require(0 <= start && start < end)
    require(start <= end && end <= this.capacity())

    if (ByteBufferHelper.directByteBufferClass.isAssignableFrom(javaClass)) {
        val address = ByteBufferHelper.addressMethod.invoke(this) as Long
        ByteBufferHelper.unsafeValue.setMemory(address + start, (end - start).toLong(), 0.toByte())
    } else {
        // This path moves the position to start and leaves it at end when it finishes.
        this.position(start)
        val lenSource = end - start
        val forCount = lenSource / ZeroDataSize
        for (i in 0 until forCount) {
            this.put(ZeroData)
        }
        this.put(ZeroData, 0, lenSource % ZeroDataSize)
    }
}
