package kd.bos.olapServer.computingEngine

import kd.bos.olapServer.metadata.Member

/**
 * A member of the axis dimension that a computation reads.
 */
open class Factor(val member: Member) {
    override fun toString(): String = member.name
}
