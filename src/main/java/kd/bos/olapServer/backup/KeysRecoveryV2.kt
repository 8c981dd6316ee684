/*
 * Restores a cube's dimension keys from one backup entry. recovery decompresses the entry into a
 * temp file, which is deleted afterwards even when a step fails. unzip then opens that file as a
 * zipped int key list against the first sub-workspace's metadata and adds each key tuple to the
 * workspace's dimension keys map.
 */
package kd.bos.olapServer.backup

import SevenZip.Compression.LZMA.Decoder
import java.io.DataInputStream
import java.io.File
import java.io.FileOutputStream
import kd.bos.olapServer.collections.IDataContainer
import kd.bos.olapServer.collections.IMutableIndexMap
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.memoryMappedFiles.ListMetadata
import kd.bos.olapServer.memoryMappedFiles.ZipIntDimensionKeysList
import kd.bos.olapServer.storages.AbstractCubeWorkspace
import kd.bos.olapServer.storages.CubeWorkspace
import kd.bos.olapServer.tools.Res

internal class KeysRecoveryV2(inputStream : DataInputStream, private val cubePath : String, fileVersion: Int)
    : BaseRecovery(inputStream, fileVersion), IRecoveryItem
{

    override fun recovery(decoder: Decoder) {
        val tempFile = File.createTempFile("keys",".tmp")
        try{
            FileOutputStream(tempFile).use{
                // contentLength is passed as the size to decode, and a false result aborts
                // recovery with the common exception.
                if(!decoder.Code(this.inputStream, it, this.contentLength))
                {
                    throw RuntimeException(Res.commonException_1)
                }
            }
            unzip(tempFile)
        }
        finally {
            tempFile.delete()
        }
    }

    private fun unzip(file:File)
    {
        val workspace: AbstractCubeWorkspace = CubeWorkspace(cubePath).subWorkspaces.next()
        val listMetadata = ListMetadata(file.absolutePath)
        val zipIntKeyList = ZipIntDimensionKeysList(workspace.metadata, listMetadata)
        val count = zipIntKeyList.count
        val keysMap: IMutableIndexMap<IDimensionKeys> = workspace.dataStorage.getOrCreateDimensionKeysMap(workspace.createSelectorContext())
        try{
            var addedCount = 0
            for (idx in 0 until count )
            {
                // The counter is raised before getOrAdd, so the message gives the 1-based position
                // of the failing key.
                ++addedCount
                val addedIndex = keysMap.getOrAdd(zipIntKeyList[idx])
                // A non-negative index means the key was already present, and that stops recovery
                // with this message.
                require(addedIndex < 0 ) {
                    "addedIndex $addedCount is exist at $addedIndex."
                }
            }
            // The map is forced and closed, and then the key list and workspace are closed,
            // whether or not every key was added.
            require(addedCount == count )
        }
        finally {
            (keysMap as?IDataContainer)?.force()
            (keysMap as? IDataContainer)?.close()
            zipIntKeyList.close()
            workspace.close()
        }
    }
}
