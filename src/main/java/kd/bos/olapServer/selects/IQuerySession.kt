package kd.bos.olapServer.selects

import java.io.Closeable

interface IQuerySession : Closeable {
	fun createReader(): IQueryReader

	/** Time spent waiting for data locks, in nanoseconds. */
	fun getLockTime(): Long
}
