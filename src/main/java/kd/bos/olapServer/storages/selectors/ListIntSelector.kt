package kd.bos.olapServer.storages.selectors

import kd.bos.olapServer.collections.IImmutableListInt
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBufferProvider
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.storages.CubeDataStorage
import kd.bos.olapServer.storages.ImmutablePosition2NumberList
import kd.bos.olapServer.storages.ImmutablePosition2NumberMap

/**
 * Opens a dimension's key column (one member position per row) as a list of ints.
 */
class ListIntSelector(private val bufferProvider: IByteBufferProvider, ctx: SelectorContext) {
    /**
     * The rows forced so far; the caller closes the list.
     */
    fun getOrCreateImmutableListInt(dimension: Dimension): IImmutableListInt {
        val map = ImmutablePosition2NumberMap(CubeDataStorage.openFixedNumbers(bufferProvider, dimension), dimension.members)
        return ImmutablePosition2NumberList(CubeDataStorage.openKeyColumn(bufferProvider, dimension), map)
    }
}
