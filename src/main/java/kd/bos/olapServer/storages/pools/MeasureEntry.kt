package kd.bos.olapServer.storages.pools

import kd.bos.olapServer.collections.IImmutableList
import kd.bos.olapServer.metadata.Measure

/**
 * The values of one measure, one per row, as of changeVersion.
 */
class MeasureEntry(val measure: Measure, val list: IImmutableList<Any>, val changeVersion: Long)
