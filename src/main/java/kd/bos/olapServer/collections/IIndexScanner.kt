/*
 * Scans an index for empty and valid entries starting at a given position.
 */
package kd.bos.olapServer.collections

interface IIndexScanner {
    fun isEmptyValue(index: Int): Boolean

    fun getNextEmptyCount(index: Int, maxEmptyCount: Int): Int

    /**
     * Passes Int.MAX_VALUE as minValidCount.
     */
    fun getNextValidCount(index: Int) = getNextValidCount(index, Int.MAX_VALUE)

    fun getNextValidCount(index: Int, minValidCount: Int): Int
}
