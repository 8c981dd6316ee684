package kd.bos.olapServer.storages.pools

import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.storages.IImmutableFixedNumberMap

/**
 * The fixed number map of one dimension as of changeVersion.
 */
class FixedNumberEntry(val dimension: Dimension, val map: IImmutableFixedNumberMap, val changeVersion: Long)
