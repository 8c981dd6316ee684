package kd.bos.olapServer.selects

/**
 * Placeholder before any partition is read: no value.
 */
class EmptyMeasureSelectField(override val name: String) : IMeasureSelectField {
	override val current: Any?
		get() = null
}
