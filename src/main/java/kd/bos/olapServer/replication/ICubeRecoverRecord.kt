/*
 * Redo record of a cube recovered from backup, replayed on an OlapWorkspace.
 */
package kd.bos.olapServer.replication

import kd.bos.olapServer.storages.OlapWorkspace

interface ICubeRecoverRecord : IRedoRecord {
    fun replayCubeRecover(olap: OlapWorkspace)
}
