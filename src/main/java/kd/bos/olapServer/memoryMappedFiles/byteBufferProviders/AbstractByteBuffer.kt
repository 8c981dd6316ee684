package kd.bos.olapServer.memoryMappedFiles.byteBufferProviders

import kd.bos.olapServer.common.NotSupportedException
import sun.misc.Unsafe

/**
 * A buffer over db from the absolute offset, registered with db until closed. Reads are left to
 * the L and B forms; writes throw here and are given by the mutable forms.
 */
abstract class AbstractByteBuffer(protected val db: MappedDatabase, protected val offset: Long, final override val capacity: Long) : IByteBuffer {
    protected val unsafe: Unsafe = Bits.unsafe

    @Volatile
    private var _address: Long

    @Volatile
    private var _isClosed = false

    init {
        db.register(this)
        _address = db.address + offset
    }

    /**
     * Rebases the buffer after its database moved (a memory block that was reallocated).
     */
    fun updateDatabase() {
        _address = db.address + offset
    }

    protected fun ix(position: Long): Long = _address + position

    /**
     * Returns position when size bytes from it lie within the buffer, and throws otherwise.
     */
    protected fun checkIndex(position: Long, size: Long): Long {
        if (position < 0 || size < 0 || position > capacity - size) {
            throw IndexOutOfBoundsException("position: $position, size: $size, capacity: $capacity")
        }
        return position
    }

    override fun putByte(position: Long, value: Byte) {
        throw NotSupportedException()
    }

    override fun putChar(position: Long, value: Char) {
        throw NotSupportedException()
    }

    override fun putShort(position: Long, value: Short) {
        throw NotSupportedException()
    }

    override fun putInt(position: Long, value: Int) {
        throw NotSupportedException()
    }

    override fun putLong(position: Long, value: Long) {
        throw NotSupportedException()
    }

    override fun clearData() {
        fill(0, capacity, 0)
    }

    override fun clearData(position: Long, length: Long) {
        fill(position, length, 0)
    }

    override fun fill(position: Long, length: Long, value: Byte) {
        Debug.Require(!db.isReadOnly)
        unsafe.setMemory(ix(checkIndex(position, length)), length, value)
    }

    override fun copy(position: Long, source: IByteBuffer, sourcePosition: Long, length: Long) {
        Debug.Require(!db.isReadOnly)
        val from = source as AbstractByteBuffer
        unsafe.copyMemory(from.ix(from.checkIndex(sourcePosition, length)), ix(checkIndex(position, length)), length)
    }

    override fun force() {
        db.force()
    }

    /**
     * Unregisters once; the buffer must not be used afterwards.
     */
    override fun close() {
        val needUnRegister = synchronized(this) {
            val first = !_isClosed
            _isClosed = true
            first
        }
        if (needUnRegister) {
            db.unRegister(this)
        }
    }
}
