package kd.bos.olapServer.metadata

import kd.bos.olapServer.computingEngine.AlwaysTrueDimensionKeysFilter
import kd.bos.olapServer.computingEngine.IDimensionKeysFilter

/**
 * Rules a row's dimension keys must pass to count as valid data; with no rule every row is valid.
 */
class ValidDataRules(val validFilter: IDimensionKeysFilter = AlwaysTrueDimensionKeysFilter.INSTANCE)
