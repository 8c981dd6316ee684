package kd.bos.olapServer.backup

import SevenZip.Compression.LZMA.Decoder
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.File
import java.io.FileOutputStream
import kd.bos.olapServer.tools.Res

/**
 * One file entry of a backup. Reads the rest of the manifest entry that FileBackup wrote (the
 * type ordinal is read by the caller to pick the subclass); the content is decoded later.
 */
open class BaseRecovery(protected val inputStream: DataInputStream, fileVersion: Int) {
    val relativePath: String = inputStream.readUTF()

    /** Length of the decoded content. */
    val contentLength: Long = inputStream.readLong()

    internal fun writeToFile(decoder: Decoder, file: File) {
        BufferedOutputStream(FileOutputStream(file)).use {
            if (!decoder.Code(inputStream, it, contentLength)) {
                throw RuntimeException(Res.commonException_1)
            }
        }
    }
}
