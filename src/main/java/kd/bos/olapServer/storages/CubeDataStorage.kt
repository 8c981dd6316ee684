package kd.bos.olapServer.storages

import java.io.Closeable

import kd.bos.olapServer.collections.IImmutableArrayInt
import kd.bos.olapServer.collections.IImmutableList
import kd.bos.olapServer.collections.IImmutableListHashMapEntry
import kd.bos.olapServer.collections.IImmutableListInt
import kd.bos.olapServer.collections.IMutableCanSetList
import kd.bos.olapServer.collections.IMutableIndexMap
import kd.bos.olapServer.collections.IMutableListInt
import kd.bos.olapServer.common.Paths
import kd.bos.olapServer.collections.IQueryBitmap
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.memoryMappedFiles.ArrayMetadata
import kd.bos.olapServer.memoryMappedFiles.ListMetadata
import kd.bos.olapServer.memoryMappedFiles.MutableArrayInt
import kd.bos.olapServer.memoryMappedFiles.MutableArrayLong
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBufferProvider
import kd.bos.olapServer.memoryMappedFiles.dynamicData.HeapByteMetadata
import kd.bos.olapServer.memoryMappedFiles.dynamicData.MutableHeapByte
import kd.bos.olapServer.memoryMappedFiles.minBitmaps.MinBitmap
import kd.bos.olapServer.memoryMappedFiles.minBitmaps.MinSingleDimensionList
import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.Measure
import kd.bos.olapServer.metadata.Member
import kd.bos.olapServer.query.EmptyQueryBitmap
import kd.bos.olapServer.query.MinQueryBitmap
import kd.bos.olapServer.storages.selectors.ExtensionTypes
import kd.bos.olapServer.storages.selectors.ListIntSelector
import kd.bos.olapServer.storages.selectors.SelectorContext

/**
 * The row files of one (sub-)cube, kept by byteBufferProvider. Each call opens a new object that
 * the caller owns and closes; CubeResourcePool pools them.
 */
class CubeDataStorage(
    val cube: Cube,
    val byteBufferProvider: IByteBufferProvider,
    private val heapPath: (Measure) -> String = { Paths.get(it.name, "heap.yxw").toString() }
) {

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
        val dims = cube.dimensions
        val owned = ArrayList<Closeable>()
        val maps = Array(dims.count) { i ->
            ctx.getMutableFixedNumberMap(dims[i]) ?: createMutableFixedNumberMap(dims[i]).also { owned.add(it as Closeable) }
        }
        val entries = MutableArrayLong(ArrayMetadata(byteBufferProvider.getOrCreate(entriesPath, false)))
        val count = entries.length
        val columns = Array(dims.count) { openKeyColumn(byteBufferProvider, dims[it]) }
        val indexes = Array<IMutableListInt>(dims.count) {
            MinSingleDimensionList(dims[it], count) { d, m -> MinBitmap(openBitmapMetadata(d, m, ExtensionTypes.minV3SegType), openBitmapMetadata(d, m, ExtensionTypes.minV3DataType)) }
        }
        val buckets = MutableArrayInt(ArrayMetadata(byteBufferProvider.getOrCreate(bucketsPath, false)))
        return DimensionKeysIndexMap(cube, maps, columns, indexes, buckets, entries, owned)
    }

    private fun openBitmapMetadata(dimension: Dimension, member: Member, extension: String): ListMetadata =
        ListMetadata(byteBufferProvider.getOrCreate(Paths.get(dimension.name, "${member.ID}.$extension").toString(), false))

    /**
     * The measure values of every row, one column per measure.
     */
    fun createValuesList(): MeasureValuesList {
        return MeasureValuesList(Array(cube.measures.count) { openMeasure(cube.measures[it]) })
    }

    @Suppress("UNCHECKED_CAST")
    fun getOrCreateMeasure(measure: Measure): IImmutableList<Any> {
        return openMeasure(measure) as IImmutableList<Any>
    }

    private fun openMeasure(measure: Measure): IMutableCanSetList<Any?> {
        require(measure.dataFormat == "object") { "$measure: dataFormat ${measure.dataFormat} is not supported." }
        val positions = MutableArrayInt(ArrayMetadata(byteBufferProvider.getOrCreate(Paths.get(measure.name, "values.pos").toString(), false)))
        val heap = HeapByteMetadata(byteBufferProvider.getOrCreate(heapPath(measure), false))
        return ObjectMeasureList(MappedListInt(positions), MutableHeapByte(heap))
    }

    /**
     * The member positions of dimension, one per row.
     */
    fun getOrCreateDimensionKey(dimension: Dimension): IImmutableListInt {
        return ListIntSelector(byteBufferProvider, SelectorContext()).getOrCreateImmutableListInt(dimension)
    }

    fun createMutableFixedNumberMap(dimension: Dimension): IMutableFixedNumberMap {
        return Position2NumberMap(openFixedNumbers(byteBufferProvider, dimension), dimension.members)
    }

    fun createImmutableFixedNumberMap(dimension: Dimension): IImmutableFixedNumberMap {
        return ImmutablePosition2NumberMap(openFixedNumbers(byteBufferProvider, dimension), dimension.members)
    }

    fun getOrCreateBuckets(): IImmutableArrayInt {
        return MutableArrayInt(ArrayMetadata(byteBufferProvider.getOrCreate(bucketsPath, false)))
    }

    fun getOrCreateEntries(): IImmutableListHashMapEntry {
        return HashEntryList(MutableArrayLong(ArrayMetadata(byteBufferProvider.getOrCreate(entriesPath, false))))
    }

    /**
     * The rows that hold member of dimension.
     */
    fun getOrCreateQueryBitmap(dimension: Dimension, member: Member, ctx: SelectorContext): IQueryBitmap {
        return MinQueryBitmap(openBitmapMetadata(dimension, member, ExtensionTypes.minV3SegType),
            openBitmapMetadata(dimension, member, ExtensionTypes.minV3DataType))
    }

    /**
     * The rows marked invalid in the invalid-data bitmap.
     */
    fun getOrCreateInvalidDataQueryBitmap(key: Int, ctx: SelectorContext): IQueryBitmap {
        if (!byteBufferProvider.exist(invalidDataPaths[1])) return EmptyQueryBitmap.default
        return MinQueryBitmap(openInvalidData(0), openInvalidData(1))
    }

    /**
     * Drops the invalid-data bitmap: every row is valid.
     */
    fun deleteInvalidDataMinBitmap() {
        for (path in invalidDataPaths) {
            if (byteBufferProvider.exist(path)) byteBufferProvider.delete(path)
        }
    }

    /**
     * A new, empty invalid-data bitmap in place of the old one.
     */
    fun recreateInvalidDataMinBitmap(): InvalidDataMinBitmap {
        deleteInvalidDataMinBitmap()
        return InvalidDataMinBitmap(MinBitmap(openInvalidData(0), openInvalidData(1)))
    }

    /** The invalid-data bitmap's files: its segment index, then its data. */
    private val invalidDataPaths = arrayOf("invalidData.${ExtensionTypes.minV3SegType}", "invalidData.${ExtensionTypes.minV3DataType}")

    private fun openInvalidData(file: Int) = ListMetadata(byteBufferProvider.getOrCreate(invalidDataPaths[file], false))

    /**
     * The files, relative to byteBufferProvider: per dimension `<name>/keys.<dataFormat>` (the
     * fixed number of each row), `<name>/numbers.uuid` (the member of each fixed number) and the
     * mv3 index `<name>/<member ID>.mv3s|mv3d`; the hash of the row keys in keys.buckets and
     * keys.entries; per measure `<name>/values.pos` (heap position of each row, 0 for null) and
     * its heap, by default `<name>/heap.yxw` (CubeTool.databaseDesensitization empties the
     * `heap*.yxw` files of `<cube folder>/<name>`).
     */
    internal companion object {
        private const val bucketsPath = "keys.buckets"
        private const val entriesPath = "keys.entries"

        fun openKeyColumn(provider: IByteBufferProvider, dimension: Dimension): MappedListInt {
            val path = Paths.get(dimension.name, "keys.${dimension.dataFormat}").toString()
            return MappedListInt(MutableArrayInt(ArrayMetadata(provider.getOrCreate(path, false))))
        }

        fun openFixedNumbers(provider: IByteBufferProvider, dimension: Dimension): MappedUuidList {
            val path = Paths.get(dimension.name, "numbers.uuid").toString()
            return MappedUuidList(MutableArrayLong(ArrayMetadata(provider.getOrCreate(path, false))))
        }
    }
}
