package kd.bos.olapServer.dataAdapter

import java.io.Closeable

/**
 * Reads one cube: its metadata and, partition by partition, its rows.
 */
interface ICubeReadAdapter : Closeable {
    fun getMetadataReader(): IMetadataReader

    fun getPartitionReadAdapters(): Iterator<IPartitionReadAdapter>
}
