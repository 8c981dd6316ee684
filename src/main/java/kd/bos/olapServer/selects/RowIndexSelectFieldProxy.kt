/*
 * A row-index proxy whose current combines the stored partition position and the real field's row
 * index into one Long through RowIndexUtil.
 */
package kd.bos.olapServer.selects

import kd.bos.olapServer.storages.RowIndexUtil

class RowIndexSelectFieldProxy constructor(
	var partitionPosition:Int,
	realField: RowIndexSelectField

):SelectFieldProxy<RowIndexSelectField>(realField), IRowIndexSelectField {

	override val current: Long
		get() = RowIndexUtil.getRowIndex(partitionPosition,realField.current)


}
