package kd.bos.olapServer.storages

import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.dataEntities.IMeasureValues

/**
 * Told of each change a transaction makes to a cube's rows.
 */
interface ICubeDataObserver {
    fun onAdded(key: IDimensionKeys, value: IMeasureValues)

    fun onUpdated(key: IDimensionKeys, value: IMeasureValues)

    /**
     * One partition's rows were forced.
     */
    fun onForcePartition()

    /**
     * The transaction's rows were forced.
     */
    fun onForce()
}
