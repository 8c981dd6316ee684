/*
 * A dimension field whose generic current value is its integer member index.
 */
package kd.bos.olapServer.selects

import kd.bos.olapServer.metadata.Dimension

interface IDimensionSelectField :ISelectField {

	val dimension:Dimension

	/// 当前索引值
	val current:Int

	override val currentValue: Any?
		get() = current
}
