package kd.bos.olapServer.memoryMappedFiles.byteBufferProviders

import java.io.Closeable

/**
 * The bytes behind one metadata: a head buffer from 0 and a content buffer after it.
 */
interface IByteBufferResource : Closeable {
    val isReadOnly: Boolean

    fun mapHeadBuffer(size: Long): IByteBuffer

    /**
     * A content buffer from position with at least minSize bytes; it may be larger.
     */
    fun mapContentBuffer(position: Long, minSize: Long): IByteBuffer

    fun force()
}
