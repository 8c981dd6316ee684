package kd.bos.olapServer.dataAdapter

import java.io.Closeable

import kd.bos.olapServer.dataEntities.IMeasureValues

/**
 * Reads the rows of one partition of a cube opened by an ICubeReadAdapter.
 */
interface IPartitionReadAdapter : Closeable {
    /**
     * Names the partition, as backups do.
     */
    val partitionKey: String

    val rowCount: Int

    /**
     * The keys of the rows, in row order; the caller closes the reader.
     */
    fun createDimensionKeysReader(): IDimensionKeysReader

    /**
     * The measure values of row rowIndex, readable until this adapter is closed.
     */
    fun getValues(rowIndex: Int): IMeasureValues
}
