package kd.bos.olapServer.replication

import kd.bos.olapServer.storages.OlapWorkspace

/**
 * A metadata change; a large one arrives in parts, the last of which is the EOF part.
 */
interface IDDLRecord : IRedoRecord {
    fun isEofDDL(): Boolean

    /** This part merged after the earlier parts in previous. */
    fun consolidate(previous: IRedoRecord): IDDLRecord

    fun replayDDL(olap: OlapWorkspace)
}
