package kd.bos.olapServer.selects

import kd.bos.olapServer.metadata.Dimension

/**
 * Placeholder before any partition is read: no current member (-1).
 */
class EmptyDimensionSelectField(override val dimension: Dimension) : IDimensionSelectField {
	override val name: String
		get() = dimension.name

	override val current: Int
		get() = -1
}
