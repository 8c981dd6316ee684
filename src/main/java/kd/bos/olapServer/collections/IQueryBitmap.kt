package kd.bos.olapServer.collections

/**
 * The rows a query selects, as a bitmap.
 */
interface IQueryBitmap
