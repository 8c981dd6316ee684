/*
 * A row-index field whose generic current value is its Long row index.
 */
package kd.bos.olapServer.selects

interface IRowIndexSelectField :ISelectField {

	/// 当前值
	val current:Long

	override val currentValue: Any?
		get() = current
}
