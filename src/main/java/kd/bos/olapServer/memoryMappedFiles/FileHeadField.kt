package kd.bos.olapServer.memoryMappedFiles

/**
 * One field of a file head: size bytes from offset.
 */
class FileHeadField(val offset: Long, val size: Int) {
    val end: Long
        get() = offset + size

    /**
     * The next field, of size bytes, starting where this one ends.
     */
    fun add(size: Int): FileHeadField {
        return FileHeadField(end, size)
    }
}
