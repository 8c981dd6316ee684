package kd.bos.olapServer.memoryMappedFiles.byteBufferProviders

/**
 * Opens byte buffer resources by path.
 */
interface IByteBufferProvider {
    fun getOrCreate(path: String, isReadOnly: Boolean): IByteBufferResource

    fun exist(path: String): Boolean

    fun delete(path: String)
}
