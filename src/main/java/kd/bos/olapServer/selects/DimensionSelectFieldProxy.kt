package kd.bos.olapServer.selects

import kd.bos.olapServer.metadata.Dimension

class DimensionSelectFieldProxy(realField: IDimensionSelectField)
	: SelectFieldProxy<IDimensionSelectField>(realField), IDimensionSelectField {

	/** The query cube's dimension, kept when partition fields are swapped in. */
	override val dimension: Dimension = realField.dimension

	override val current: Int
		get() = realField.current
}
