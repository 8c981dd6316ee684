package kd.bos.olapServer.storages

import kd.bos.olapServer.collections.IImmutableArrayInt
import kd.bos.olapServer.collections.IImmutableList
import kd.bos.olapServer.collections.IImmutableListHashMapEntry
import kd.bos.olapServer.collections.IImmutableListInt
import kd.bos.olapServer.collections.IMutableIndexMap
import kd.bos.olapServer.collections.IQueryBitmap
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBufferProvider
import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.Measure
import kd.bos.olapServer.metadata.Member
import kd.bos.olapServer.storages.selectors.SelectorContext

/**
 * The row files of one (sub-)cube, kept by byteBufferProvider. Each call opens a new object that
 * the caller owns and closes; CubeResourcePool pools them.
 */
class CubeDataStorage(val cube: Cube, val byteBufferProvider: IByteBufferProvider) {

    /**
     * The rows for writing: the key index and the measure values side by side.
     */
    internal fun createInputRowList(changeVersionManager: ChangeVersionManager, ctx: SelectorContext): InputRowList {
        val keysMap = getOrCreateDimensionKeysMap(ctx)
        return InputRowList(keysMap, createValuesList(), changeVersionManager)
    }

    /**
     * The row keys, each found by its keys; the index of a key is its row index.
     */
    fun getOrCreateDimensionKeysMap(ctx: SelectorContext): IMutableIndexMap<IDimensionKeys> {
        TODO("#5")
    }

    /**
     * The measure values of every row, one column per measure.
     */
    fun createValuesList(): MeasureValuesList {
        TODO("#5")
    }

    fun getOrCreateMeasure(measure: Measure): IImmutableList<Any> {
        TODO("#5")
    }

    fun getOrCreateDimensionKey(dimension: Dimension): IImmutableListInt {
        TODO("#5")
    }

    fun createMutableFixedNumberMap(dimension: Dimension): IMutableFixedNumberMap {
        TODO("#5")
    }

    fun createImmutableFixedNumberMap(dimension: Dimension): IImmutableFixedNumberMap {
        TODO("#5")
    }

    fun getOrCreateBuckets(): IImmutableArrayInt {
        TODO("#5")
    }

    fun getOrCreateEntries(): IImmutableListHashMapEntry {
        TODO("#5")
    }

    /**
     * The rows that hold member of dimension.
     */
    fun getOrCreateQueryBitmap(dimension: Dimension, member: Member, ctx: SelectorContext): IQueryBitmap {
        TODO("#5")
    }

    /**
     * The rows marked invalid in the invalid-data bitmap.
     */
    fun getOrCreateInvalidDataQueryBitmap(key: Int, ctx: SelectorContext): IQueryBitmap {
        TODO("#6")
    }

    /**
     * Drops the invalid-data bitmap: every row is valid.
     */
    fun deleteInvalidDataMinBitmap() {
        TODO("#6")
    }

    /**
     * A new, empty invalid-data bitmap in place of the old one.
     */
    fun recreateInvalidDataMinBitmap(): InvalidDataMinBitmap {
        TODO("#6")
    }
}
