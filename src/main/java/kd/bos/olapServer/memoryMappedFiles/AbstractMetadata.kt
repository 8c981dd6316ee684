package kd.bos.olapServer.memoryMappedFiles

import java.io.Closeable
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBuffer
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBufferResource

/**
 * A file head described by headItems, then the content. The head starts with the file type text,
 * the data version and the content size; a resource whose file type bytes are all zero is new and
 * gets initFile.
 */
abstract class AbstractMetadata(private val byteResource: IByteBufferResource, private val headItems: AbstractHeadFieldCollection) : Closeable {

    open class AbstractHeadFieldCollection(val fileType: String) {
        val fileTypeField: FileHeadField = FileHeadField(0, FileTypeSize)

        val versionField: FileHeadField = fileTypeField.add(8)

        val contentSizeField: FileHeadField = versionField.add(8)

        /**
         * The field after which a subclass appends its own.
         */
        open val lastField: FileHeadField
            get() = contentSizeField

        /**
         * Bytes of the head: the end of the last field rounded up to 8.
         */
        val headSize: Long
            get() = (lastField.end + 7) and 7L.inv()

        /**
         * The file type as stored: UTF-8 bytes cut or zero-padded to FileTypeSize.
         */
        internal val fileTypeBytes: ByteArray by lazy { fileType.toByteArray(Charsets.UTF_8).copyOf(FileTypeSize) }

        companion object {
            const val FileTypeSize = 64
        }
    }

    protected val fileHeadBuffer: IByteBuffer

    private var _contentBuffer: IByteBuffer

    private val headSize: Long = headItems.headSize

    init {
        fileHeadBuffer = byteResource.mapHeadBuffer(headSize)
        val stored = ByteArray(AbstractHeadFieldCollection.FileTypeSize) { fileHeadBuffer.getByte(headItems.fileTypeField.offset + it) }
        if (stored.all { it == 0.toByte() }) {
            require(!byteResource.isReadOnly) { "$byteResource is empty." }
            initFile(headItems, fileHeadBuffer)
        } else {
            require(stored.contentEquals(headItems.fileTypeBytes)) { "$byteResource is not a ${headItems.fileType} file." }
        }
        _contentBuffer = byteResource.mapContentBuffer(headSize, fileHeadBuffer.getLong(headItems.contentSizeField.offset))
    }

    /**
     * Writes the head of a new file: its file type, the rest zero.
     */
    protected open fun initFile(items: AbstractHeadFieldCollection, fileHeadBuffer: IByteBuffer) {
        val bytes = items.fileTypeBytes
        for (i in bytes.indices) {
            fileHeadBuffer.putByte(items.fileTypeField.offset + i, bytes[i])
        }
    }

    val contentBuffer: IByteBuffer
        get() = _contentBuffer

    /**
     * Counts data changes; readers compare it to see whether to reload.
     */
    var version: Long
        get() = fileHeadBuffer.getLong(headItems.versionField.offset)
        set(value) {
            fileHeadBuffer.putLong(headItems.versionField.offset, value)
        }

    /**
     * Grows the content to at least newBytesSize bytes and returns the new content buffer; the
     * old one stays readable.
     */
    fun resize(newBytesSize: Long): IByteBuffer {
        synchronized(this) {
            if (newBytesSize > fileHeadBuffer.getLong(headItems.contentSizeField.offset)) {
                fileHeadBuffer.putLong(headItems.contentSizeField.offset, newBytesSize)
            }
            if (newBytesSize > _contentBuffer.capacity) {
                _contentBuffer = byteResource.mapContentBuffer(headSize, newBytesSize)
            }
            return _contentBuffer
        }
    }

    fun force() {
        byteResource.force()
    }

    override fun close() {
        byteResource.close()
    }

    override fun toString(): String {
        return byteResource.toString()
    }
}
