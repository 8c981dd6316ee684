package kd.bos.olapServer.query

import kd.bos.olapServer.collections.IQueryBitmap

/**
 * The bitmap of a member that no row holds.
 */
class EmptyQueryBitmap private constructor() : IQueryBitmap {
    override fun get(index: Int): Long = 0L

    companion object {
        val default = EmptyQueryBitmap()
    }
}
