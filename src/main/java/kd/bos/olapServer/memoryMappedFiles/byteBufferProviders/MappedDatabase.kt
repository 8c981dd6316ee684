package kd.bos.olapServer.memoryMappedFiles.byteBufferProviders

import java.nio.ByteOrder

/**
 * One native region (a file mapping or a memory block) that hands out buffers over itself and
 * counts them through register and unRegister.
 */
abstract class MappedDatabase(val isReadOnly: Boolean) {
    abstract val address: Long

    abstract val capacity: Long

    abstract fun register(byteBuffer: AbstractByteBuffer)

    abstract fun unRegister(byteBuffer: AbstractByteBuffer)

    abstract fun force()

    /**
     * A buffer of size bytes from position; native order gives the L form, the other order the B
     * form, and a read-only region gives a buffer whose puts throw.
     */
    fun create(position: Long, size: Long, byteOrder: ByteOrder): IByteBuffer {
        Debug.Require(position >= 0 && size >= 0 && position + size <= capacity)
        val native = byteOrder == ByteOrder.nativeOrder()
        return if (isReadOnly) {
            if (native) ReadOnlyByteBufferL(this, position, size) else ReadOnlyByteBufferB(this, position, size)
        } else {
            if (native) MutableMappedByteBufferL(this, position, size) else MutableMappedByteBufferB(this, position, size)
        }
    }

    private class ReadOnlyByteBufferL(db: MappedDatabase, offset: Long, capacity: Long) : AbstractByteBufferL(db, offset, capacity) {
        override fun slice(position: Long, size: Long): IByteBuffer {
            checkIndex(position, size)
            return ReadOnlyByteBufferL(db, offset + position, size)
        }
    }

    private class ReadOnlyByteBufferB(db: MappedDatabase, offset: Long, capacity: Long) : AbstractByteBufferB(db, offset, capacity) {
        override fun slice(position: Long, size: Long): IByteBuffer {
            checkIndex(position, size)
            return ReadOnlyByteBufferB(db, offset + position, size)
        }
    }
}
