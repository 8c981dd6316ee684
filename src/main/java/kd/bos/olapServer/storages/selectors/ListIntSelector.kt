package kd.bos.olapServer.storages.selectors

import kd.bos.olapServer.collections.IImmutableListInt
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBufferProvider
import kd.bos.olapServer.metadata.Dimension

/**
 * Opens a dimension's key column (one member position per row) as a list of ints.
 */
class ListIntSelector(private val bufferProvider: IByteBufferProvider, private val ctx: SelectorContext) {
    fun getOrCreateImmutableListInt(dimension: Dimension): IImmutableListInt {
        TODO("#5")
    }
}
