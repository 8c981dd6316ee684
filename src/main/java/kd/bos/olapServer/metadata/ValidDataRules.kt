package kd.bos.olapServer.metadata

import kd.bos.olapServer.computingEngine.AlwaysTrueDimensionKeysFilter
import kd.bos.olapServer.computingEngine.DimensionMembersFilter
import kd.bos.olapServer.computingEngine.IDimensionKeysFilter

/**
 * Rules a row's dimension keys must pass to count as valid data; with no rule every row is valid.
 * members (as cube.json's "validDataRules" holds them) maps a dimension name to its valid members.
 */
class ValidDataRules(
    val validFilter: IDimensionKeysFilter,
    val members: Map<String, List<String>>
) {
    constructor(dimensions: DimensionCollection, members: Map<String, List<String>>) : this(
        if (members.isEmpty()) AlwaysTrueDimensionKeysFilter.INSTANCE
        else DimensionMembersFilter(members.entries.associate { (name, names) ->
            val dimension = dimensions[name]
            dimension.position to names.mapNotNull { dimension.members.tryGet(it)?.position }.toSet()
        }),
        members)
}
