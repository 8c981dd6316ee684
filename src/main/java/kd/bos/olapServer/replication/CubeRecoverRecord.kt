package kd.bos.olapServer.replication

import java.io.ByteArrayInputStream
import java.io.DataInputStream

import kd.bos.olapServer.backup.CubeRecoveryAdapter
import kd.bos.olapServer.storages.OlapWorkspace

/**
 * A cube recovered from a backup into the master's root (CubeFactory.recovery); backup holds the
 * backup's bytes, its version first. Replayed as there: the cube's folder only, listed by the
 * metadata change that follows.
 */
class CubeRecoverRecord(override val cubeId: Int, val cubeName: String, val backup: ByteArray) : ICubeRecoverRecord {
    override val redoType: RedoType
        get() = RedoType.CubeRecover

    override fun replayCubeRecover(olap: OlapWorkspace) {
        val input = DataInputStream(ByteArrayInputStream(backup))
        CubeRecoveryAdapter(input.readInt(), cubeName, olap.rootPath, input).recovery()
    }
}
