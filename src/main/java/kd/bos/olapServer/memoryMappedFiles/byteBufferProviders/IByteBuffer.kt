package kd.bos.olapServer.memoryMappedFiles.byteBufferProviders

import java.io.Closeable

/**
 * A bounded window of native memory (a mapped file or an allocated block), addressed by Long
 * positions from 0 to capacity.
 */
interface IByteBuffer : Closeable {
    val capacity: Long

    fun getByte(position: Long): Byte
    fun getShort(position: Long): Short
    fun getInt(position: Long): Int
    fun getLong(position: Long): Long

    fun putByte(position: Long, value: Byte)
    fun putChar(position: Long, value: Char)
    fun putShort(position: Long, value: Short)
    fun putInt(position: Long, value: Int)
    fun putLong(position: Long, value: Long)

    /**
     * A view of size bytes from position that shares this memory.
     */
    fun slice(position: Long, size: Long): IByteBuffer

    /**
     * Zeroes the whole capacity.
     */
    fun clearData()

    /**
     * Zeroes length bytes from position.
     */
    fun clearData(position: Long, length: Long)

    fun fill(position: Long, length: Long, value: Byte)

    /**
     * Copies length bytes of source from sourcePosition to position of this buffer; the ranges may
     * overlap.
     */
    fun copy(position: Long, source: IByteBuffer, sourcePosition: Long = 0, length: Long = source.capacity)

    /**
     * Flushes the content to its backing store.
     */
    fun force()
}
