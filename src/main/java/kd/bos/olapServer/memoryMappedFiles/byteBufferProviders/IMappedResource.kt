package kd.bos.olapServer.memoryMappedFiles.byteBufferProviders

import java.nio.ByteOrder

/**
 * A file or a memory block from which byte buffers are mapped.
 */
interface IMappedResource {
    /**
     * High byte first by default: segment headers and entries are read in parts that rely on it.
     */
    fun map(position: Long, size: Long, byteOrder: ByteOrder = ByteOrder.BIG_ENDIAN): IByteBuffer

    fun delete()

    /**
     * True while nothing of the resource is mapped.
     */
    val isFree: Boolean
}
