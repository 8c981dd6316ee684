package kd.bos.olapServer.tools

import java.io.File

object FileTools {
  /** Creates the directory and any missing parents; nothing happens when it exists. */
  fun autoMakeDir(path: String) {
    val dir = File(path)
    if (!dir.isDirectory && !dir.mkdirs() && !dir.isDirectory) {
      throw RuntimeException("Cannot create directory $path")
    }
  }

  /** Deletes the directory with everything in it; a missing directory is left alone. */
  fun deleteDir(dir: File) {
    dir.deleteRecursively()
  }
}
