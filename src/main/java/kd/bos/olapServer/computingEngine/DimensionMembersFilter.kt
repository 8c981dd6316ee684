package kd.bos.olapServer.computingEngine

import kd.bos.olapServer.dataEntities.IDimensionKeys

/**
 * Passes the rows whose member of each dimension (by position) is one of the member positions
 * given for it.
 */
class DimensionMembersFilter(private val members: Map<Int, Set<Int>>) : IDimensionKeysFilter {
    override fun match(keys: IDimensionKeys): Boolean = members.all { (dimension, positions) -> keys[dimension] in positions }
}
