/*
 * Serves one sub-workspace's rows through IPartitionReadAdapter. The row count comes straight from
 * the sub-workspace, a keys reader is built from each dimension's key column, and measure values
 * per row come from a values list that is opened on first use and closed with the adapter.
 */
package kd.bos.olapServer.tools

import kd.bos.olapServer.dataAdapter.IDimensionKeysReader
import kd.bos.olapServer.dataAdapter.IPartitionReadAdapter
import kd.bos.olapServer.dataEntities.IMeasureValues
import kd.bos.olapServer.storages.AbstractCubeWorkspace
import kd.bos.olapServer.storages.selectors.ListIntSelector

/**
 * Reads the rows of one sub-workspace; partitionKey is BackupConstant.getPartitionKey of it.
 */
class PartitionReadAdapter(val subWorkspace: AbstractCubeWorkspace, override val partitionKey: String) : IPartitionReadAdapter {
  private val _values = lazy { subWorkspace.dataStorage.createValuesList() }

  override val rowCount: Int
    get() = subWorkspace.rowCount

  override fun createDimensionKeysReader(): IDimensionKeysReader {
    val selector = ListIntSelector(subWorkspace.dataStorage.byteBufferProvider, subWorkspace.createSelectorContext())
    return DimensionKeysReader(Array(subWorkspace.metadata.dimensions.count) { selector.getOrCreateImmutableListInt(subWorkspace.metadata.dimensions[it]) })
  }

  override fun getValues(rowIndex: Int): IMeasureValues = _values.value[rowIndex]

  override fun close() {
    // Checking isInitialized keeps close from opening the values list only to close it.
    if (_values.isInitialized()) _values.value.close()
  }
}
