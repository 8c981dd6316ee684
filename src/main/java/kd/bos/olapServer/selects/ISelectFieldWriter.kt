package kd.bos.olapServer.selects

/**
 * Writes the current value of one field to the output.
 */
interface ISelectFieldWriter {
	val field: ISelectField

	fun write()
}
