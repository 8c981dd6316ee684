@file:Suppress("JAVA_MODULE_DOES_NOT_EXPORT_PACKAGE")

package kd.bos.olapServer.memoryMappedFiles.byteBufferProviders

import java.lang.reflect.Method
import sun.misc.Unsafe
import sun.nio.ch.FileChannelImpl

/**
 * Native memory access and the file mapping calls of the running JDK (17). Needs
 * `--add-exports java.base/jdk.internal.misc=ALL-UNNAMED --add-opens java.base/sun.nio.ch=ALL-UNNAMED`.
 */
object Bits {
    val unsafe: Unsafe = Unsafe::class.java.getDeclaredField("theUnsafe").let {
        it.isAccessible = true
        it.get(null) as Unsafe
    }

    /**
     * Whether the platform reads and writes multi-byte values at any address.
     */
    val unaligned: Boolean = jdk.internal.misc.Unsafe.getUnsafe().unalignedAccess()

    private const val Mask4096 = 4096L - 1

    /**
     * Rounds up to a multiple of 4096: 1 gives 4096, 4096 stays.
     */
    fun roundTo4096(size: Long): Long = (size + Mask4096) and Mask4096.inv()

    fun reverseBytes(value: Short): Short = java.lang.Short.reverseBytes(value)

    fun reverseBytes(value: Long): Long = java.lang.Long.reverseBytes(value)

    private val map0: Method = FileChannelImpl::class.java.getDeclaredMethod(
        "map0", Int::class.javaPrimitiveType, Long::class.javaPrimitiveType, Long::class.javaPrimitiveType, Boolean::class.javaPrimitiveType
    ).apply { isAccessible = true }

    private val unmap0: Method = FileChannelImpl::class.java.getDeclaredMethod(
        "unmap0", Long::class.javaPrimitiveType, Long::class.javaPrimitiveType
    ).apply { isAccessible = true }

    /**
     * `FileChannelImpl.map0(prot, position, length, isSync)`, called with the Java 8 arguments
     * `invoke(channel, prot, position, length)`: isSync is passed as false and the address
     * returned.
     */
    fun getMapMethod(): MapMethod = MapMethod

    /**
     * The static `FileChannelImpl.unmap0(address, length)`, called as `invoke(null, address, length)`.
     */
    fun getUnmapMethod(): Method = unmap0

    object MapMethod {
        fun invoke(channel: Any, prot: Int, position: Long, length: Long): Any {
            return map0.invoke(channel, prot, position, length, false)
        }
    }
}
