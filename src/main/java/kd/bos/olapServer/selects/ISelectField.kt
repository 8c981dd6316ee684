package kd.bos.olapServer.selects

interface ISelectField {
	val name: String

	/** The value of the field at the reader's current row. */
	val currentValue: Any?
}
