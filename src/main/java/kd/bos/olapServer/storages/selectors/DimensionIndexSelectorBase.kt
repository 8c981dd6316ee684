package kd.bos.olapServer.storages.selectors

import kd.bos.olapServer.collections.IMutableList
import kd.bos.olapServer.common.Paths
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBufferProvider
import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.Member
import kd.bos.olapServer.metadata.builds.DimensionBuilder
import kd.bos.olapServer.metadata.builds.MemberBuilder

/**
 * Opens the dimension keys of a cube kept as one file set per member, and keeps those files in
 * step with member changes.
 */
abstract class DimensionIndexSelectorBase(
    protected val bufferProvider: IByteBufferProvider,
    protected val ctx: SelectorContext
) {
    /**
     * Extension of the member data files.
     */
    abstract val dataExtension: String

    abstract fun create(cube: Cube): IMutableList<IDimensionKeys>

    abstract fun onMemberCreate(
        dimBuilder: DimensionBuilder,
        memberBuilder: MemberBuilder,
        rowCount: Long,
        isDefaultMember: Boolean
    )

    abstract fun onMemberDrop(dimension: Dimension, member: Member)

    /**
     * The file of member with the given extension: `<dimension name>/<member ID>.<extension>`,
     * relative to the buffer provider.
     */
    protected fun getPath(dimension: Dimension, member: Member, extension: String): String {
        return Paths.get(dimension.name, "${member.ID}.$extension").toString()
    }
}
