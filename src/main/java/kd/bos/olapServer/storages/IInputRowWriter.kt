/*
 * Declares a closable writer of cube input rows: rows are added or updated by dimension keys and
 * measure values, by row index, or by row index within a partition.
 */
package kd.bos.olapServer.storages

import java.io.Closeable

import kd.bos.olapServer.collections.IAddOrUpdateStrategy
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.dataEntities.IInputRow
import kd.bos.olapServer.dataEntities.IMeasureValues

interface IInputRowWriter : Closeable {
    val strategy: IAddOrUpdateStrategy<IMeasureValues>?

    val transactionId: Long

    /**
     * Splits the row into its keys and values and delegates to the two-argument overload.
     */
    fun addOrUpdate(row: IInputRow): Boolean {
        return this.addOrUpdate(row.keys, row.values)
    }

    fun addOrUpdate(key: IDimensionKeys, value: IMeasureValues): Boolean
    fun add(key: IDimensionKeys, values: IMeasureValues)
    fun update(rowIndex: Long, values: IMeasureValues)
    fun add(partitionId: Int, key: IDimensionKeys, values: IMeasureValues)
    fun update(partitionId: Int, rowIndex: Int, values: IMeasureValues)

    fun force()
    val writeLockTime: Long
}
