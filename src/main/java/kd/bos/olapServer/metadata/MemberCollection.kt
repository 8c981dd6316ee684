package kd.bos.olapServer.metadata

import java.util.UUID

/**
 * Members of a dimension in position order; also found by their UUID.
 */
class MemberCollection(elements: Array<Member>, private val parentName: String)
    : ArrayMetadataCollection<Member>(elements) {

    private val _idMap = HashMap<UUID, Member>(elements.size * 2).also { map ->
        elements.forEach { map[it.ID] = it }
    }

    override fun getParentName() = "Dimension[$parentName]"

    fun tryGet(id: UUID): Member? = _idMap[id]
}
