/*
 * Fields of a query reader, looked up by position or by name.
 */
package kd.bos.olapServer.selects

interface ISelectFieldCollection : Iterable<ISelectField> {
	val count: Int

	operator fun get(index: Int): ISelectField

	/** Throws for an unknown name. */
	operator fun get(key: String): ISelectField

	/**
	 * Null for an unknown name.
	 */
	fun tryGet(key: String): ISelectField?
}
