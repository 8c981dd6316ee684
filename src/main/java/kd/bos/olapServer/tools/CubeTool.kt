/*
 * Command-line maintenance over a cube directory, dispatched by main on its first argument. It
 * converts binary metadata to JSON, overwrites every stored measure value with null and empties
 * heap files, or rebuilds a cube from an optional backup plus a transaction log.
 */
package kd.bos.olapServer.tools

import java.io.File
import java.io.FileInputStream
import kd.bos.olapServer.backup.RecoveryMixTransactionLog
import kd.bos.olapServer.common.Paths
import kd.bos.olapServer.dataEntities.IMeasureValues
import kd.bos.olapServer.metadata.OlapMetadata
import kd.bos.olapServer.storages.CubeWorkspace
import kd.bos.olapServer.storages.IMetadataDatabase
import kd.bos.olapServer.storages.OlapWorkspace

class CubeTool {

  /**
   * 降级元数据到Json文件
   */
  fun downgradeMetadata(cubePath: String) {
    //  这里只考虑当前的cubeStorage
    val metaFile = File(cubePath, "cube.metaE")
    // Only cube.metaE is checked; if it is absent, nothing is written or deleted.
    if (!metaFile.exists()) {
      val msg = "目录 $cubePath 没有 MMF 版本的元数据，无需降级！"
      println(msg)
      return;
    }

    val metaDb = IMetadataDatabase.readFrom(cubePath)
    metaDb.createWriterContext().use {
      val cubeBuilder = it.cubeBuilder
      val json = JsonHelper.mapper.writeValueAsString(cubeBuilder)

      val newJsonFile = File(cubePath, "cube.json")
      newJsonFile.writeText(json)
    }

    // These deletions run only after cube.json has been written, so a failed serialization leaves
    // the binary metadata in place.
    File(cubePath, "cube.metaB").delete()
    File(cubePath, "cube.metaE").delete()
    File(cubePath, "cube.metaH").delete()
  }




  /** 
   * 把Cube的DataStorage全部数据设置为默认值
   * **/
  fun databaseDesensitization(cubePath: String) {
    val cubeWorkspace = CubeWorkspace(cubePath)

    val cube = cubeWorkspace.metadata

    for (subWorkspace in cubeWorkspace.subWorkspaces) {
      val rowCount = subWorkspace.rowCount

      if (rowCount > 0) {
        val valuesList = subWorkspace.dataStorage.createValuesList()

        // One stateless instance, sized to the cube's measure count, serves every row.
        val nullValues = NullMeasureValues(cube.measures.count)

        for (i in 0 until valuesList.count) {
          valuesList[i] = nullValues
        }

        valuesList.force()
        valuesList.close()
      }
    }

    cubeWorkspace.close()

    for (measure in cube.measures) {
      val measurePath = File(Paths.get(cubePath, measure.name).toString())

      // listFiles yields null for a missing directory, so such measures are skipped; each
      // heap*.yxw file is replaced by an empty file of the same name.
      measurePath.listFiles()?.let { fileArray ->
        fileArray.filter { f ->
          f.name.startsWith("heap")
            && f.name.endsWith(".yxw")
        }.forEach {
          it.delete()
          it.createNewFile()
        }
      }
    }

  }

  fun transactionLogRedo(
    targetPath: String,
    cubeName: String,
    backupFilePath: String,
    transactionLogPath: String
  ) {

    val olapMetadata = OlapMetadata.ReadFrom(targetPath)
    val olapWorkspace = OlapWorkspace(olapMetadata, targetPath)
    // An empty backup path rebuilds from the transaction log alone with a null backup stream;
    // otherwise the backup file is opened and closed around the rebuild.
    if (backupFilePath.isEmpty()) {
      val redoHandle = RecoveryMixTransactionLog(
        olapWorkspace,
        cubeName,
        targetPath,
        null,
        transactionLogPath
      );
      redoHandle.rebuildCube()
    } else {
      FileInputStream(backupFilePath).use { inputStream ->
        val redoHandle = RecoveryMixTransactionLog(
          olapWorkspace,
          cubeName,
          targetPath,
          inputStream,
          transactionLogPath
        )
        redoHandle.rebuildCube()
      }

    }

  }


  companion object {
    /**
     * Runs one command: downgradeMetadata <cubePath>, databaseDesensitization <cubePath> or
     * transactionLogRedo <targetPath> <cubeName> <backupFile or ""> <transactionLogPath>.
     */
    @JvmStatic
    fun main(args: Array<String>) {
      val tool = CubeTool()
      // A missing or unknown command throws with the usage text, and missing later arguments fail
      // on array indexing. transactionLogRedo without a backup needs an explicit empty string as
      // the fourth argument.
      when (args.getOrNull(0)) {
        "downgradeMetadata" -> tool.downgradeMetadata(args[1])
        "databaseDesensitization" -> tool.databaseDesensitization(args[1])
        "transactionLogRedo" -> tool.transactionLogRedo(args[1], args[2], args[3], args[4])
        else -> throw IllegalArgumentException("usage: CubeTool downgradeMetadata <cubePath> | databaseDesensitization <cubePath>"
          + " | transactionLogRedo <targetPath> <cubeName> <backupFile or \"\"> <transactionLogPath>")
      }
    }
  }

  /**
   * 所有度量值都为 null 的度量值集合
   */
  private class NullMeasureValues(override val count: Int) : IMeasureValues {
    /**
     * Returns null for any index, in range or not.
     */
    override fun get(measureIndex: Int): Any? {
      return null
    }
  }
}
