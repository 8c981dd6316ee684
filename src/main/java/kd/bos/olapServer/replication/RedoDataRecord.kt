package kd.bos.olapServer.replication

import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.dataEntities.IMeasureValues

/**
 * A transaction status, insert (keys in the partition) or update (row index in the partition)
 * record.
 */
class RedoDataRecord(override val redoType: RedoType, override val cubeId: Int, val tid: Long, val partitionId: Int,
                     val index: Int, val keys: IDimensionKeys?, val values: IMeasureValues?) : IRedoRecord
