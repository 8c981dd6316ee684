package kd.bos.olapServer.backup

import SevenZip.Compression.LZMA.Decoder
import java.io.Closeable
import java.io.DataInputStream
import java.io.File
import kd.bos.olapServer.common.Paths

internal class KeyFileRecovery(inputStream : DataInputStream, fileVersion: Int)
    : BaseRecovery(inputStream, fileVersion), Closeable
{
    private var _tempFile : File? = null

    fun getFilePath() : File
    {
        // Created on first call and reused after that, so every write and delete targets the same
        // file. The prefix holds no separator, which createTempFile rejects.
        return _tempFile ?: File.createTempFile("keys", "").apply {
            this@KeyFileRecovery._tempFile = this
        }
    }

    companion object { private val windowFileSplit = '\\' }

    fun writeToTemp(decoder : Decoder) {
        writeToFile(decoder, getFilePath())
    }

    val dimensionName : String
    get() {
        val fileName = Paths.get(this.relativePath).fileName.toString().substringAfterLast(windowFileSplit)
        // Drops the folder and the 5-character ".keys" suffix, so "3/Sales.keys" gives "Sales".
        return fileName.substring(0, fileName.length - 5)
    }

    override fun close() {
        _tempFile?.delete()
    }

    val partitionName : String
    get()
    {
        // Falls back to the text before the first backslash when the path uses Windows separators.
        // Without a directory it gives "".
        return Paths.get(this.relativePath).parent?.toString() ?: if(this.relativePath.contains(windowFileSplit)) this.relativePath.split(windowFileSplit)[0] else ""
    }
}
