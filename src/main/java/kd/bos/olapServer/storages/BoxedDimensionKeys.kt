package kd.bos.olapServer.storages

import kd.bos.olapServer.collections.IImmutableIndexMap
import kd.bos.olapServer.dataEntities.IDimensionKeys

/**
 * The keys of row index in indexMap. Setting index points it at another row.
 */
internal class BoxedDimensionKeys(private val indexMap: IImmutableIndexMap<IDimensionKeys>) : IDimensionKeys {
    var index: Int = -1

    override val count: Int
        get() = indexMap.getKey(index).count

    override fun get(dimensionIndex: Int): Int {
        return indexMap.getKey(index)[dimensionIndex]
    }

    override fun toString(): String {
        return indexMap.getKey(index).toString()
    }
}
