/*
 * Reads a cube directory. Metadata comes from a reader over the path, and partitions come lazily
 * from one workspace opened at construction, which close releases.
 */
package kd.bos.olapServer.tools

import kd.bos.olapServer.backup.BackupConstant
import kd.bos.olapServer.dataAdapter.ICubeReadAdapter
import kd.bos.olapServer.dataAdapter.IMetadataReader
import kd.bos.olapServer.dataAdapter.IPartitionReadAdapter
import kd.bos.olapServer.storages.CubeWorkspace

class CubeReadAdapter(private val cubePath: String) : ICubeReadAdapter {
  private var _cubeWorkspace: CubeWorkspace

  init {
    _cubeWorkspace = CubeWorkspace(cubePath)
  }

  override fun getMetadataReader(): IMetadataReader {
    return MetadataReader(cubePath)
  }

  override fun getPartitionReadAdapters(): Iterator<IPartitionReadAdapter> {
    // Adapters are built only as the caller iterates, so the workspace must stay open until
    // iteration ends; partitions with zero rows are skipped.
    return sequence {
      for (subWorkspace in _cubeWorkspace.subWorkspaces) {
        if (subWorkspace.rowCount > 0) {
          val adapter =
            PartitionReadAdapter(subWorkspace, BackupConstant.getPartitionKey(subWorkspace))
          yield(adapter)
        }
      }
    }.iterator()
  }

  override fun close() {
    _cubeWorkspace.close()
  }
}
