/*
 * Opens read adapters over a cube directory and restores a cube from a backup stream. When this
 * node is the replication master for the root path, the same backup is also sent to the slaves.
 */
package kd.bos.olapServer.tools

import java.io.DataInputStream
import java.nio.ByteBuffer

import kd.bos.olapServer.backup.CubeRecoveryAdapter
import kd.bos.olapServer.dataAdapter.ICubeFactory
import kd.bos.olapServer.dataAdapter.ICubeReadAdapter
import kd.bos.olapServer.replication.ReplicationManager

class CubeFactory : ICubeFactory {
  override fun openCubeReadAdapter(path: String): ICubeReadAdapter {

    return CubeReadAdapter(path)
  }

  override fun recovery(
    backupVersion: Int,
    cubeName: String,
    rootPath: String,
    inputStream: DataInputStream
  ) {
    // On the replication master of rootPath, the backup (version first) also goes to the slaves.
    val redo = ReplicationManager.masterRedo(rootPath, 0)
    // When there is a redo target, the whole stream is buffered so it can be restored locally and
    // then sent on; otherwise the stream is passed straight through.
    val backup = redo?.let { inputStream.readBytes() }
    val recoveryHandle =
      CubeRecoveryAdapter(backupVersion, cubeName, rootPath, backup?.let { DataInputStream(it.inputStream()) } ?: inputStream);
    recoveryHandle.recovery();
    // The record is a 4-byte big-endian backup version followed by the buffered backup, written
    // only after local recovery returns.
    redo?.addCubeRecoverRecord(0, cubeName, ByteBuffer.allocate(4).putInt(backupVersion).array() + backup!!)
  }
}
