package kd.bos.olapServer.selects

import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.Measure
import kd.bos.olapServer.query.IRowIndexIterator
import kd.bos.olapServer.query.QuerySession
import kd.bos.olapServer.storages.pools.TaskResourceContainer

/**
 * Builds the real fields of one partition; each reads its value at the iterator's current row.
 */
class SelectFieldCollectionBuilder(
    private val res: TaskResourceContainer,
    private val rowCount: Int,
    private val rowIterator: IRowIndexIterator
) {
    fun buildSelectField(dimension: Dimension, querySession: QuerySession): IDimensionSelectField = TODO("#6")

    fun buildSelectField(measure: Measure): IMeasureSelectField = TODO("#6")

    fun buildRowIndexSelectField(): RowIndexSelectField = object : RowIndexSelectField() {
        override val current: Int
            get() = rowIterator.current
    }
}
