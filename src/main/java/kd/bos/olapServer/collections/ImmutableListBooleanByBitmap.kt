package kd.bos.olapServer.collections

/**
 * The first count bits of bitmap as booleans.
 */
class ImmutableListBooleanByBitmap(private val bitmap: IImmutableBitmap, override val count: Int) : IImmutableListBoolean {
    override fun get(index: Int): Boolean {
        require(0 <= index && index < count)
        return (bitmap[index ushr 6] ushr (index and 63)) and 1L != 0L
    }
}
