/*
 * Stands in for a measure field whose real field is replaced per partition, keeping the measure
 * and forwarding current to the real field now set.
 */
package kd.bos.olapServer.selects

import kd.bos.olapServer.metadata.Measure

class MeasureSelectFieldProxy constructor(
	val measure:Measure,
	realField:kd.bos.olapServer.selects.IMeasureSelectField
):kd.bos.olapServer.selects.SelectFieldProxy<kd.bos.olapServer.selects.IMeasureSelectField>(realField),kd.bos.olapServer.selects.IMeasureSelectField {

	override val current: Any?
		get() {
			return realField.current
		}
}
