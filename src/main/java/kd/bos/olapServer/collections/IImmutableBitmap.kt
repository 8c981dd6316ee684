package kd.bos.olapServer.collections

/**
 * A bitmap read as 64-bit words: bit i is bit (i and 63) of word i / 64.
 */
interface IImmutableBitmap {
    operator fun get(index: Int): Long
}
