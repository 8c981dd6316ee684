package kd.bos.olapServer.replication

import java.io.ByteArrayInputStream
import java.io.DataInputStream

import kd.bos.olapServer.backup.CubeRecovery
import kd.bos.olapServer.common.CommandTypes
import kd.bos.olapServer.storages.OlapWorkspace

/**
 * A cube recovered from a backup on the master; backup holds the backup's bytes.
 */
class CubeRecoverRecord(override val cubeId: Int, val cubeName: String, val backup: ByteArray) : ICubeRecoverRecord {
    override val redoType: RedoType
        get() = RedoType.CubeRecover

    override fun replayCubeRecover(olap: OlapWorkspace) {
        CubeRecovery(olap, cubeName, olap.rootPath, DataInputStream(ByteArrayInputStream(backup))).recovery()
        olap.updateMetadata(CommandTypes.repair, cubeName)
    }
}
