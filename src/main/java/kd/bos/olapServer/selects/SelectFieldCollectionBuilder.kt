package kd.bos.olapServer.selects

import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.Measure
import kd.bos.olapServer.query.IRowIndexIterator
import kd.bos.olapServer.query.QuerySession
import kd.bos.olapServer.storages.pools.TaskResourceContainer

/**
 * Builds the real fields of one (sub-)cube; each reads its value at the iterator's current row.
 */
class SelectFieldCollectionBuilder(
	private val res: TaskResourceContainer,
	rowCount: Int,
	private val rowIterator: IRowIndexIterator
) {
	/**
	 * dimension may be the whole cube's: its key column is that of the same position in the
	 * session's (sub-)cube.
	 */
	fun buildSelectField(dimension: Dimension, querySession: QuerySession): IDimensionSelectField {
		val keys = res.getDimensionKeys(querySession.subWorkspace.metadata.dimensions[dimension.position])
		return object : IDimensionSelectField {
			override val dimension = dimension
			override val name = dimension.name
			override val current: Int
				get() = keys[rowIterator.current]
		}
	}

	fun buildSelectField(measure: Measure): IMeasureSelectField {
		val values = res.getMeasureValues(measure)
		return object : IMeasureSelectField {
			override val name = measure.name
			override val current: Any?
				get() = values[rowIterator.current]
		}
	}

	fun buildRowIndexSelectField(): RowIndexSelectField = object : RowIndexSelectField() {
		override val current: Int
			get() = rowIterator.current
	}
}
