package kd.bos.olapServer.metadata.events

import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.Member

/**
 * A member is being removed from a dimension.
 */
class DropMemberEvent(val dimension: Dimension, val member: Member) : MetadataEvent()
