/*
 * Presents column-stored dimension data as a read-only list of dimension-key rows. Each element of
 * dimensions holds one dimension's values, and row i of the list is the tuple of each column's
 * value at i. Rows are lazy views that read the columns on demand, and equality checks compare a
 * row against any key tuple one column at a time.
 */
package kd.bos.olapServer.storages

import java.io.Closeable

import kd.bos.olapServer.collections.IImmutableList
import kd.bos.olapServer.collections.IImmutableListInt
import kd.bos.olapServer.collections.IListEqualEx
import kd.bos.olapServer.dataEntities.DimensionKeysBase
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.metadata.Cube

internal open class ImmutableDimensionKeysList<T : IImmutableListInt>(private val cube: Cube, protected val dimensions: Array<T>) : IImmutableList<IDimensionKeys>, IListEqualEx<IDimensionKeys>,
    Closeable {

    /**
     * Computed once: true only when every column offers isValueAtIndex, so comparisons can use it
     * instead of reading values.
     */
    private val isIListEqualExFlg: Boolean =
        dimensions.all { (it as? IListEqualEx<*>) != null }


    override fun get(index: Int): IDimensionKeys {
        return SimpleDimensionKeys(index)
    }


    override fun isValueAtIndex(index: Int, value: IDimensionKeys): Boolean {
        if (this.isIListEqualExFlg) {
            for (i in this.dimensions.indices) {
                if (!(this.dimensions[i] as IListEqualEx<Int>).isValueAtIndex(index, value.get(i))) return false
            }
        } else {
            for (i in this.dimensions.indices) {
                if (this.dimensions[i][index] != value.get(i)) return false
            }
        }
        return true
    }


    /**
     * Taken from the first column, so all columns are expected to share one length; with no
     * dimensions the list is empty.
     */
    override val count: Int
        get() {
            return if (this.dimensions.size > 0) {
                this.dimensions[0].count
            } else 0
        }

    override fun close() {
        for (list in this.dimensions) {
            if (list is Closeable) {
                list.close()
            }
        }
    }


    private inner class SimpleDimensionKeys(index: Int) :
        DimensionKeysBase(this@ImmutableDimensionKeysList.cube) {
        private val index: Int

        init {
            this.index = index
        }


        override fun get(dimensionIndex: Int): Int {
            return this@ImmutableDimensionKeysList.dimensions[dimensionIndex][this.index]
        }


        /**
         * Dimension counts must match before the per-column comparison at this row runs.
         */
        override fun equals(other: IDimensionKeys): Boolean {
            return other.count == this.count && this@ImmutableDimensionKeysList.isValueAtIndex(
                this.index,
                other
            )
        }
    }
}
