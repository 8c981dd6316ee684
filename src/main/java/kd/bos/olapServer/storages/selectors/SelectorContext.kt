package kd.bos.olapServer.storages.selectors

import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.storages.CubeResourcePool
import kd.bos.olapServer.storages.IMutableFixedNumberMap

/**
 * What a selector needs to know of the cube's rows while it opens their storage.
 */
class SelectorContext(private val resourcePool: CubeResourcePool? = null) {
    /**
     * Rows the cube holds now; 0 without a resource pool.
     */
    val rowCount: Int
        get() = resourcePool?.rowCount ?: 0

    /**
     * The resource pool's mutable fixed number map of dimension; null without a resource pool.
     */
    internal fun getMutableFixedNumberMap(dimension: Dimension): IMutableFixedNumberMap? =
        resourcePool?.getMutableFixedNumberMap(dimension)
}
