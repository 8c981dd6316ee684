@file:Suppress("JAVA_MODULE_DOES_NOT_EXPORT_PACKAGE")

package kd.bos.olapServer.memoryMappedFiles

import java.lang.reflect.Method
import sun.misc.Unsafe
import sun.nio.ch.DirectBuffer
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.Bits

/**
 * Reflective access to direct byte buffers: their class, native address and Unsafe.
 */
object ByteBufferHelper {
    val directByteBufferClass: Class<*> = Class.forName("java.nio.DirectByteBuffer")

    /**
     * DirectBuffer.address(), invoked on a direct buffer; returns its Long address.
     */
    val addressMethod: Method = DirectBuffer::class.java.getMethod("address")

    val unsafeValue: Unsafe = Bits.unsafe
}
