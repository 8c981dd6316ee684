package kd.bos.olapServer.memoryMappedFiles

import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBufferResource

/**
 * Head of an array file: adds the Int length of the array.
 */
class ArrayMetadata(byteResource: IByteBufferResource, private val headItems: ArrayHeadFieldCollection = ArrayHeadItems) :
    AbstractMetadata(byteResource, headItems) {

    class ArrayHeadFieldCollection : AbstractHeadFieldCollection("OLAP Array") {
        val lengthField: FileHeadField = super.lastField.add(4)

        override val lastField: FileHeadField
            get() = lengthField
    }

    private companion object {
        val ArrayHeadItems = ArrayHeadFieldCollection()
    }

    var length: Int
        get() = fileHeadBuffer.getInt(headItems.lengthField.offset)
        set(value) {
            fileHeadBuffer.putInt(headItems.lengthField.offset, value)
        }

    /**
     * Entries to reserve for newSize: newSize when the content holds it, else at least double the
     * entries the content already holds, up to Int.MAX_VALUE.
     */
    fun getMinSize(newSize: Int, entryBytes: Long): Long {
        val current = contentBuffer.capacity / entryBytes
        if (newSize <= current) return newSize.toLong()
        return maxOf(newSize.toLong(), minOf(current * 2, Int.MAX_VALUE.toLong()))
    }
}
