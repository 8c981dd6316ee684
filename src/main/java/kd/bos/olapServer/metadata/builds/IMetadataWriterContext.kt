package kd.bos.olapServer.metadata.builds

import java.io.Closeable

/**
 * Write access to a cube's metadata: change cubeBuilder, then save; close releases the storage
 * and the write lock.
 */
interface IMetadataWriterContext : Closeable {
    val cubeBuilder: CubeBuilder

    val isClosed: Boolean

    fun save()
}
