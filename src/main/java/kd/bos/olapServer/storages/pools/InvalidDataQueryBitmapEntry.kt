package kd.bos.olapServer.storages.pools

import kd.bos.olapServer.collections.IQueryBitmap

/**
 * The invalid-data bitmap of key as of changeVersion.
 */
class InvalidDataQueryBitmapEntry(val key: Int, val bitmap: IQueryBitmap, val changeVersion: Long)
