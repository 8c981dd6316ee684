/*
 * Stores rows of measure values column by column: each entry of measures is one column list, and
 * row i is made of element i of every column. add and set split an IMeasureValues across the
 * columns, while get hands back a LazyMeasureValues view that reads the columns on demand rather
 * than copying them. force and close pass on only to columns that are data containers or
 * closeable.
 */
package kd.bos.olapServer.storages

import java.io.Closeable

import kd.bos.olapServer.collections.IDataContainer
import kd.bos.olapServer.collections.IMutableCanSetList
import kd.bos.olapServer.common.undefined
import kd.bos.olapServer.dataEntities.IMeasureValues
import kd.bos.olapServer.tools.Res

/// <summary>
/// 列表集合
/// </summary>
class MeasureValuesList(val measures: Array<IMutableCanSetList<Any?>>)
    : IMutableCanSetList<IMeasureValues>, IDataContainer {
    /**
     * Row count comes from the first column alone, so it relies on add keeping every column the
     * same length; with no columns the list is empty.
     */
    override val count: Int get() = if (measures.isEmpty()) 0 else measures[0].count

    /**
     * Appends one value to each column in order and returns the index the first column reported;
     * every later column must report that same index (e.g. columns of length 5 all return 5),
     * otherwise an exception names the column and both indices.
     */
    override fun add(value: IMeasureValues): Int {
        require(value.count == measures.size)
        var index = -1
        for (i in measures.indices) {
            val measure = measures[i]

            val addedIndex = measure.add(value[i])
            if (index == -1)
                index = addedIndex
            else if (index != addedIndex)
                throw Res.getRuntimeException(Res.MeasureValuesListException_1, i, index, addedIndex)
        }

        return index
    }


    override operator fun set(index: Int, value: IMeasureValues) {
        require(value.count == measures.size)
        for (i in measures.indices) {
            val measure = measures[i]
            val item = value[i]
            // 未定义的值不覆盖原有内容
            if (item !== undefined) {
                measure.set(index, item)
            }
        }
    }

    /**
     * The view keeps only the row index and the column array, so later set calls on that row show
     * through it.
     */
    override operator fun get(index: Int): IMeasureValues {
        return LazyMeasureValues(index, measures)
    }

    /**
     * Reads one cell without building a view; both indices are range-checked and a bad one throws
     * IllegalArgumentException.
     */
    fun get(index: Int, measureIndex: Int): Any? {
        require(0 <= index && index < count)
        require(0 <= measureIndex && measureIndex < measures.size)

        return measures[measureIndex][index]
    }

    override fun force() {
        for (i in measures) {
            if (i is IDataContainer) {
                i.force()
            }
        }
    }

    override fun close() {
        for (i in measures) {
            if (i is Closeable) {
                i.close()
            }
        }
    }

    private class LazyMeasureValues(
        val index: Int,
        val measures: Array<IMutableCanSetList<Any?>>
    )
        : IMeasureValues {
        override fun get(measureIndex: Int): Any? {
            return measures[measureIndex][index]
        }

        override val count: Int get() = measures.size

        /**
         * Prints the row as [a,b,c], reading each cell at call time.
         */
        override fun toString(): String {
            var result = StringBuilder("[")
            if (measures.isNotEmpty())
                result.append(measures[0][index])
            for (i in 1 until measures.size) {
                result.append("," + measures[i][index])
            }
            result.append("]")
            return result.toString()
        }
    }
}
