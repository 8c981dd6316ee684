package kd.bos.olapServer.query

import kd.bos.olapServer.collections.IQueryBitmap
import kd.bos.olapServer.memoryMappedFiles.ListMetadata
import kd.bos.olapServer.memoryMappedFiles.minBitmaps.MinImmutableBitmap

/**
 * A min bitmap file pair read as a query bitmap.
 */
class MinQueryBitmap(indexMetadata: ListMetadata, dataMetadata: ListMetadata)
    : MinImmutableBitmap(indexMetadata, dataMetadata), IQueryBitmap
