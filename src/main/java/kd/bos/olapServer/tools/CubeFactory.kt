package kd.bos.olapServer.tools

import java.io.DataInputStream

import kd.bos.olapServer.backup.CubeRecoveryAdapter
import kd.bos.olapServer.dataAdapter.ICubeFactory
import kd.bos.olapServer.dataAdapter.ICubeReadAdapter

class CubeFactory : ICubeFactory {
  override fun openCubeReadAdapter(path: String): ICubeReadAdapter {

    return CubeReadAdapter(path)
  }

  /**
   * Builds a new recovery adapter on each call and runs it at once; the stream is read here but
   * never closed.
   */
  override fun recovery(
    backupVersion: Int,
    cubeName: String,
    rootPath: String,
    inputStream: DataInputStream
  ) {
    val recoveryHandle =
      CubeRecoveryAdapter(backupVersion, cubeName, rootPath, inputStream);
    recoveryHandle.recovery();
  }
}
