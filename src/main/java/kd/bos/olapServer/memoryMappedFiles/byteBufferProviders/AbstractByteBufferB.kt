package kd.bos.olapServer.memoryMappedFiles.byteBufferProviders

/**
 * Reads values in the order opposite to the native one, byte-reversing each native read.
 */
abstract class AbstractByteBufferB(db: MappedDatabase, offset: Long, capacity: Long) : AbstractByteBuffer(db, offset, capacity) {
    override fun getByte(position: Long): Byte = unsafe.getByte(ix(checkIndex(position, 1)))

    override fun getShort(position: Long): Short = Bits.reverseBytes(unsafe.getShort(ix(checkIndex(position, 2))))

    override fun getInt(position: Long): Int = Integer.reverseBytes(unsafe.getInt(ix(checkIndex(position, 4))))

    override fun getLong(position: Long): Long = Bits.reverseBytes(unsafe.getLong(ix(checkIndex(position, 8))))
}
