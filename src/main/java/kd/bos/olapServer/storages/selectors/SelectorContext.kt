package kd.bos.olapServer.storages.selectors

import kd.bos.olapServer.storages.CubeResourcePool

/**
 * What a selector needs to know of the cube's rows while it opens their storage.
 */
class SelectorContext(private val resourcePool: CubeResourcePool? = null) {
    /**
     * Rows the cube holds now; 0 without a resource pool.
     */
    val rowCount: Int
        get() = resourcePool?.rowCount ?: 0
}
