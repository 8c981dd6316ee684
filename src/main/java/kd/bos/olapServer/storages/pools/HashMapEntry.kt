package kd.bos.olapServer.storages.pools

import kd.bos.olapServer.collections.IImmutableListHashMapEntry
import kd.bos.olapServer.metadata.Cube

/**
 * The hash entries of a cube's row keys, one per row, as of changeVersion.
 */
class HashMapEntry(val cube: Cube, val list: IImmutableListHashMapEntry, val changeVersion: Long)
