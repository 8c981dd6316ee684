package kd.bos.olapServer.memoryMappedFiles.minBitmapsV3

import java.io.Closeable

import kd.bos.olapServer.memoryMappedFiles.ListMetadata
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBuffer

/**
 * The segment data of a dimension's members: finished segments in the main data, and for each
 * member two reserved segment slots of 2048 bytes (positions 2147483646 and 2147483647 of an
 * entry) in its part of the last data.
 */
class MinBitmapData(private val mainData: ListMetadata, private val lastData: ListMetadata) : Closeable {

    val mainDataBuffer: IByteBuffer
        get() = mainData.contentBuffer

    fun getLastDataBuffer(memberId: Int): IByteBuffer {
        return lastData.contentBuffer.slice(memberId * LastDataByteSize, LastDataByteSize)
    }

    override fun close() {
        mainData.close()
        lastData.close()
    }

    companion object {
        private const val LastDataByteSize = 2 * 2048L
    }
}
