package kd.bos.olapServer.metadata

import kd.bos.olapServer.metadata.builds.MemberBuilder

/**
 * A dimension of a cube; position is its index in the cube's dimensions (partition dimensions
 * come last).
 */
class Dimension internal constructor(
    xId: Int, override val name: String, val position: Int,
    val defaultMemberName: String, val continuousData: Boolean, val dataFormat: String,
    val indexFormat: String, val allowNull: Boolean, memberBuilders: List<MemberBuilder>)
    : AbstractMetadata(xId), IMetadataItem {

    val members: MemberCollection =
        MemberCollection(Array(memberBuilders.size) { memberBuilders[it].tempBuild(it, this) }, name)

    override fun toString(): String {
        return "Dimension[$position]:$name (Members=${members.count})"
    }
}
