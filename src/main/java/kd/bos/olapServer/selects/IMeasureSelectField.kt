/*
 * A measure field whose generic current value is its untyped current value.
 */
package kd.bos.olapServer.selects

interface IMeasureSelectField :ISelectField {
	val current:Any?

	override val currentValue: Any?
		get() = current
}
