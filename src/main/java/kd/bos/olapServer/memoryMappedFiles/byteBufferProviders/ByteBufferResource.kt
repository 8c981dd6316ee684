package kd.bos.olapServer.memoryMappedFiles.byteBufferProviders

import java.io.File

/**
 * A file, or a pooled cache item (memory), seen as a head buffer and a content buffer. A content
 * buffer replaced by a larger one stays mapped until close, since readers may still hold it.
 */
class ByteBufferResource private constructor(
    private val _file: MappedFile?,
    private val _item: ResourceCacheItem?,
    override val isReadOnly: Boolean
) : IByteBufferResource {

    constructor(fileName: String, isReadOnly: Boolean) :
            this(MappedFile(fileName, isReadOnly), null, isReadOnly)

    constructor(item: ResourceCacheItem) : this(null, item, false)

    private var _headBuffer: IByteBuffer? = null
    private var _contentBuffer: IByteBuffer? = null
    private val _oldBuffers = mutableListOf<IByteBuffer>()
    private var _isClosed = false

    override fun mapHeadBuffer(size: Long): IByteBuffer {
        synchronized(this) {
            if (_item != null) {
                return _item.mapFileHeadBuffer(size)
            }
            return _headBuffer?.also { require(it.capacity == size) } ?: _file!!.map(0, size).also { _headBuffer = it }
        }
    }

    override fun mapContentBuffer(position: Long, minSize: Long): IByteBuffer {
        synchronized(this) {
            if (_item != null) {
                return _item.mapContentBuffer(position, minSize)
            }
            val current = _contentBuffer
            if (current != null && current.capacity >= minSize) {
                return current
            }
            val file = _file!!
            // A read-only file is mapped to its end; a writable one grows in 4K steps.
            val size = if (isReadOnly) File(file.filePath).length() - position else Bits.roundTo4096(position + minSize) - position
            val result = file.map(position, size)
            current?.let { _oldBuffers.add(it) }
            _contentBuffer = result
            return result
        }
    }

    override fun force() {
        if (isReadOnly) return
        if (_item != null) {
            _item.force()
        } else {
            _headBuffer?.force()
        }
    }

    override fun close() {
        synchronized(this) {
            if (_isClosed) return
            _isClosed = true
        }
        if (_file != null) {
            _headBuffer?.close()
            _contentBuffer?.close()
            _oldBuffers.forEach { it.close() }
            _oldBuffers.clear()
            _file.close()
        }
    }

    override fun toString(): String {
        return (_file ?: _item).toString()
    }
}
