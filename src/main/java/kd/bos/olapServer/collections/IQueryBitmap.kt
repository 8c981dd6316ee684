package kd.bos.olapServer.collections

/**
 * The rows a query selects, as a bitmap: bit i set selects row i. Words past the last row read 0.
 */
interface IQueryBitmap : IImmutableBitmap
