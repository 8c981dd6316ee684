package kd.bos.olapServer.query

import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.Member

/**
 * A dimension and one of its members, as a map key of the resource pool.
 */
data class DimensionMemberKey(val dimension: Dimension, val member: Member)
