package kd.bos.olapServer.selects

import java.io.Closeable

interface IQueryReader : Closeable {
	val selectFields: ISelectFieldCollection

	/** Moves to the next row; the select fields then hold its values. */
	fun next(): Boolean
}
