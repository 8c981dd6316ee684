package kd.bos.olapServer.memoryMappedFiles.minBitmaps

/**
 * Where a segment is stored and, for the bitmap form, which slots it holds. Reused and filled in
 * place by its readers.
 */
class MinBitmapSegmentEntry(var position: Long, var isBitmap: Boolean, var frontEmptyCount: Int, var validCount: Int)
