package kd.bos.olapServer.metadata.events

import kd.bos.olapServer.metadata.builds.DimensionBuilder
import kd.bos.olapServer.metadata.builds.MemberBuilder

/**
 * A member is being added to a dimension; isDefaultMember when it becomes the dimension's default
 * member, which then holds every existing row.
 */
class CreateMemberEvent(
    val dimBuilder: DimensionBuilder,
    val memberBuilder: MemberBuilder,
    val isDefaultMember: Boolean) : MetadataEvent()
