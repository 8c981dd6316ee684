/*
 * Bitmap stored as 64-bit words. bitRemCount is the number of used bits in the last word, with 0
 * meaning that word is full.
 */
package kd.bos.olapServer.collections

interface IImmutableBitmapWithCount : IImmutableListLong, IImmutableBitmap {
    val bitRemCount: Int

    fun getBitCount(): Int {
        val bitRemCount = this.bitRemCount
        return if (bitRemCount == 0)
            // E.g. count 3 with bitRemCount 0 gives 192 bits, and with bitRemCount 5 gives 2 * 64
            // + 5 = 133.
            this.count * 64
        else
            (this.count - 1) * 64 + bitRemCount
    }

    fun getListBoolean(): IImmutableListBoolean = ImmutableListBooleanByBitmap(this, getBitCount())
}
