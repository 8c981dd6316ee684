package kd.bos.olapServer.storages.pools

import kd.bos.olapServer.collections.IImmutableArrayInt
import kd.bos.olapServer.metadata.Cube

/**
 * The hash buckets of a cube's row keys as of changeVersion.
 */
class BucketEntry(val cube: Cube, val buckets: IImmutableArrayInt, val changeVersion: Long)
