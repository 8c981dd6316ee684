/*
 * Each read checks that the value's bytes fit in the buffer, then reads them straight from native
 * memory at the buffer's address plus position.
 */
package kd.bos.olapServer.memoryMappedFiles.byteBufferProviders

/**
 * Reads values in native order, with no byte swapping.
 */
abstract class AbstractByteBufferL(db: MappedDatabase, offset: Long, capacity: Long) : AbstractByteBuffer(db, offset, capacity) {
    override fun getByte(position: Long): Byte = unsafe.getByte(ix(checkIndex(position, 1)))

    /**
     * With capacity 8, position 7 throws IndexOutOfBoundsException, since only one byte remains.
     */
    override fun getShort(position: Long): Short = unsafe.getShort(ix(checkIndex(position, 2)))

    override fun getInt(position: Long): Int = unsafe.getInt(ix(checkIndex(position, 4)))

    override fun getLong(position: Long): Long = unsafe.getLong(ix(checkIndex(position, 8)))
}
