package kd.bos.olapServer.metadata.builds

import java.util.UUID

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.Member
import kd.bos.olapServer.metadata.MemberStorageTypes

/**
 * A member as cube.json holds it: {"name": ..., "id": "<uuid>"}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class MemberBuilder() {
    var name: String = ""
    var id: UUID? = null
    var storageType: MemberStorageTypes = MemberStorageTypes.Store
    var expression: String? = null

    constructor(member: Member) : this() {
        name = member.name
        id = member.ID
        storageType = member.storageType
        expression = member.expression
    }

    /**
     * Builds the member at the given position of the given dimension.
     */
    fun tempBuild(position: Int, dimension: Dimension): Member {
        val memberId = requireNotNull(id) { "member $name of dimension ${dimension.name} has no id" }
        return Member(-1, name, memberId, position, storageType, dimension, expression)
    }
}
