package kd.bos.olapServer.replication

import java.io.ByteArrayInputStream
import java.io.DataInputStream
import java.io.File

import kd.bos.olapServer.common.CommandTypes
import kd.bos.olapServer.storages.OlapWorkspace

/**
 * One part of a metadata change: data holds part of the changed metadata files (paths relative to
 * the OLAP root); the parts joined are replayed by writing the files, then updating the workspace.
 */
class DDLRecord(override val cubeId: Int, val action: CommandTypes, val cubeName: String, private val eof: Boolean,
                val data: ByteArray) : IDDLRecord {
    override val redoType: RedoType
        get() = RedoType.METADATA

    override fun isEofDDL(): Boolean = eof

    override fun consolidate(previous: IRedoRecord): IDDLRecord =
            DDLRecord(cubeId, action, cubeName, eof, (previous as DDLRecord).data + data)

    override fun replayDDL(olap: OlapWorkspace) {
        val input = DataInputStream(ByteArrayInputStream(data))
        repeat(input.readInt()) {
            val file = File(olap.rootPath, input.readUTF())
            file.parentFile.mkdirs()
            file.writeBytes(RedoCodec.readBytes(input))
        }
        olap.updateMetadata(action, cubeName)
        if (action == CommandTypes.drop) {
            File(olap.rootPath, cubeName).deleteRecursively()
        }
    }
}
