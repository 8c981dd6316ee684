/*
 * Read-only indexed int list with a count.
 */
package kd.bos.olapServer.collections

interface IImmutableListInt {
    operator fun get(index:Int): Int

    fun batchGet(start:Int, end:Int, result:IntArray){
        var j = 0
        // end is inclusive, and values are written from result[0], e.g. start 2, end 4 fills
        // result[0..2].
        for (i in start..end)
            result[j++] = this[i]
    }

    val count:Int
}
