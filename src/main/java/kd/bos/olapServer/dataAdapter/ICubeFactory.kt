package kd.bos.olapServer.dataAdapter

import java.io.DataInputStream

/**
 * Opens a cube folder for reading, and recovers a cube from a backup stream.
 */
interface ICubeFactory {
    fun openCubeReadAdapter(path: String): ICubeReadAdapter

    fun recovery(backupVersion: Int, cubeName: String, rootPath: String, inputStream: DataInputStream)
}
