/*
 * Turns the filter into a bitmap of the sub-cube's rows and walks it. build sets every row, then
 * for each filter item ANDs in the OR of the listed members' query bitmaps from res. Member names
 * the dimension lacks are skipped, so an item with none it knows selects no row. The iterator
 * returns the set bits in ascending row order.
 */
package kd.bos.olapServer.query

import kd.bos.olapServer.dataSources.DimensionFilterItem
import kd.bos.olapServer.selects.Query
import kd.bos.olapServer.storages.AbstractCubeWorkspace
import kd.bos.olapServer.storages.pools.TaskResourceContainer

/**
 * The query on one (sub-)cube; filter is the part of the query filter left for it, on its own
 * dimensions, null when every row is selected.
 */
class QuerySession(val subWorkspace: AbstractCubeWorkspace, val query: Query, val filter: List<DimensionFilterItem>?) {

    fun build(res: TaskResourceContainer): IRowIndexIterator {
        val rowCount = subWorkspace.rowCount
        val words = LongArray((rowCount + 63) / 64) { -1L }
        // Clears the bits past the last row: rowCount 70 gives 2 words, the last set to 0b111111
        // for rows 64 to 69.
        if (rowCount % 64 != 0) words[words.size - 1] = (1L shl rowCount % 64) - 1
        val cube = subWorkspace.metadata
        for (item in filter ?: emptyList()) {
            val dimension = cube.dimensions[item.dimensionName]
            val bitmaps = item.members.mapNotNull { dimension.members.tryGet(it) }
                .map { res.getQueryBitmap(dimension, it) }
            for (i in words.indices) {
                // A word that is already empty stays empty, so its bitmaps are not read.
                if (words[i] == 0L) continue
                var union = 0L
                for (bitmap in bitmaps) union = union or bitmap[i]
                words[i] = words[i] and union
            }
        }
        return object : IRowIndexIterator {
            override var current = -1

            override fun next(): Boolean {
                var row = current + 1
                while (row < rowCount) {
                    val word = words[row / 64] ushr (row % 64)
                    if (word != 0L) {
                        current = row + java.lang.Long.numberOfTrailingZeros(word)
                        return true
                    }
                    // The rest of this word is empty, so it jumps to the first row of the next
                    // word.
                    row = (row / 64 + 1) * 64
                }
                current = rowCount
                return false
            }
        }
    }
}
