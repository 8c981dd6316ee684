package kd.bos.olapServer.storages

import kd.bos.olapServer.dataEntities.IDimensionKeys

/**
 * Where the change an ICubeDataObserver is told of happens.
 */
interface ICubeDataObserverContext {
    val cubeId: Int

    val partitionId: Int

    /**
     * Id of the transaction.
     */
    val tid: Long

    /**
     * The keys of the changed row within its partition.
     */
    fun getKeyInPartition(): IDimensionKeys

    /**
     * The index of the changed row within its partition.
     */
    fun getIndex(): Int
}
