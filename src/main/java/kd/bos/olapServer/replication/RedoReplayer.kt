package kd.bos.olapServer.replication

import kd.bos.olapServer.storages.CubeWorkspace
import kd.bos.olapServer.storages.OlapWorkspace

/**
 * Replays the records queued for one cube.
 */
class RedoReplayer(private val cubeWorkspace: CubeWorkspace, private val olap: OlapWorkspace) {
    /** Replays the queue; the caller holds the cube's metadata read lock. */
    fun replayUnderLock() {
        TODO("#8")
    }

    fun executeJob(underLock: Boolean) {
        TODO("#8")
    }
}
