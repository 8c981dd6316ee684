package kd.bos.olapServer.storages.pools

import kd.bos.olapServer.collections.IImmutableListInt
import kd.bos.olapServer.metadata.Dimension

/**
 * The key column of one dimension, one member position per row, as of changeVersion.
 */
class DimensionEntry(val dimension: Dimension, val list: IImmutableListInt, val changeVersion: Long)
