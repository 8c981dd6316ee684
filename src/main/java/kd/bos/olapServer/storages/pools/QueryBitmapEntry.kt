package kd.bos.olapServer.storages.pools

import kd.bos.olapServer.collections.IQueryBitmap
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.Member

/**
 * The rows that hold member of dimension, as of changeVersion.
 */
class QueryBitmapEntry(val dimension: Dimension, val member: Member, val bitmap: IQueryBitmap, val changeVersion: Long)
