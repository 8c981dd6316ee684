/*
 * Keeps a bitmap index for each dimension member as a pair of files, a segment file and a data
 * file, opened through the byte buffer provider. create gives the cube's keys list a factory that
 * opens a writable MinBitmap for any dimension and member. bind routes metadata events: a new
 * default member gets a bitmap with every existing row set, and a dropped member loses both files.
 * The row count comes from the shared selector context.
 */
package kd.bos.olapServer.storages.selectors

import kd.bos.olapServer.collections.IMutableList
import kd.bos.olapServer.common.setTrue
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.memoryMappedFiles.ListMetadata
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBufferProvider
import kd.bos.olapServer.memoryMappedFiles.minBitmaps.MinBitmap
import kd.bos.olapServer.memoryMappedFiles.minBitmaps.MinDimensionKeysList
import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.Member
import kd.bos.olapServer.metadata.builds.DimensionBuilder
import kd.bos.olapServer.metadata.builds.MemberBuilder
import kd.bos.olapServer.metadata.events.CreateMemberEvent
import kd.bos.olapServer.metadata.events.DropMemberEvent
import kd.bos.olapServer.metadata.events.MetadataEvent

class MinV2DimensionIndexSelector(
    bufferProvider: IByteBufferProvider,
    ctx: SelectorContext = SelectorContext()
) : DimensionIndexSelectorBase(bufferProvider, ctx) {

    val segmentExtension: String
        get() = ExtensionTypes.minV2SegType

    override val dataExtension: String
        get() = ExtensionTypes.minV2DataType

    override fun create(cube: Cube): IMutableList<IDimensionKeys> {
        val count = this.ctx.rowCount
        // A negative row count is rejected, while zero is accepted.
        if (count < 0) throw IllegalArgumentException("RowCount = $count")

        // The list gets a factory rather than bitmaps, and each call opens or creates that
        // member's two files as writable.
        return MinDimensionKeysList(cube, count) { dim, mem -> this.createMutableBitmap(dim, mem) }
    }

    private fun createMutableBitmap(dimension: Dimension, member: Member): MinBitmap {
        val (indexMetadata, dataMetadata) = this.createMetadata(dimension, member, false)
        return MinBitmap(indexMetadata, dataMetadata)
    }

    private fun createMetadata(
        dimBuilder: DimensionBuilder,
        memberBuilder: MemberBuilder,
        isReadOnly: Boolean
    ): Pair<ListMetadata, ListMetadata> {

        // The builders are turned into temporary objects with fixed arguments 0 and 1, which are
        // then used only to resolve file paths in the overload below.
        val dimension = dimBuilder.tempBuild(0)
        val member = memberBuilder.tempBuild(1, dimension)
        return this.createMetadata(dimension, member, isReadOnly)
    }

    private fun createMetadata(
        dimension: Dimension,
        member: Member,
        isReadOnly: Boolean
    ): Pair<ListMetadata, ListMetadata> {

        // Both paths come from the same dimension and member and differ only by extension, so
        // onMemberDrop can find them again with the same getPath calls.
        val indexPath = this.getPath(dimension, member, this.segmentExtension)
        val dataPath = this.getPath(dimension, member, this.dataExtension)

        return Pair(
            ListMetadata(this.bufferProvider.getOrCreate(indexPath, isReadOnly)),
            ListMetadata(this.bufferProvider.getOrCreate(dataPath, isReadOnly))
        )
    }

    fun bind(event: MetadataEvent) {
        when (event) {
            is CreateMemberEvent -> event.core {
                // The context's Int row count is widened to Long.
                this.onMemberCreate(event.dimBuilder, event.memberBuilder, this.ctx.rowCount.toLong(), event.isDefaultMember)
            }
            is DropMemberEvent -> event.core { this.onMemberDrop(event.dimension, event.member) }
        }
    }

    override fun onMemberCreate(
        dimBuilder: DimensionBuilder,
        memberBuilder: MemberBuilder,
        rowCount: Long,
        isDefaultMember: Boolean
    ) {

        // Non-default members and empty cubes get no files here.
        if (!isDefaultMember || rowCount <= 0) return
        val (indexMetadata, dataMetadata) = this.createMetadata(dimBuilder, memberBuilder, false)
        // Mark every existing row as belonging to the default member: full 64-bit words, then the remaining bits.
        MinBitmap(indexMetadata, dataMetadata).use { bitmap ->
            val longCount = (rowCount / 64).toInt()
            // For example, rowCount 130 gives longCount 2, so words 0 and 1 become -1 with all 64
            // bits set, and bitRemCount 2, so word 2 gets only bits 0 and 1.
            val bitRemCount = (rowCount % 64).toInt()
            for (i in 0 until longCount) { bitmap.update(i, -1) }
            var lastValue: Long = 0
            if (bitRemCount > 0) {
                for (i in 0 until bitRemCount) { lastValue = setTrue(lastValue, i) }
                bitmap.update(longCount, lastValue)
            }
            // The data is flushed before use closes the bitmap.
            bitmap.force()
        }
    }

    override fun onMemberDrop(dimension: Dimension, member: Member) {
        val indexFilePath = this.getPath(dimension, member, this.segmentExtension)
        val bitMapFilePath = this.getPath(dimension, member, this.dataExtension)

        // Delete is only called for files that exist.
        if (this.bufferProvider.exist(indexFilePath)) this.bufferProvider.delete(indexFilePath)
        if (this.bufferProvider.exist(bitMapFilePath)) this.bufferProvider.delete(bitMapFilePath)
    }
}
