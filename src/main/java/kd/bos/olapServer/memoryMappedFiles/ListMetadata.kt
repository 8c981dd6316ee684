/*
 * Keeps three int counters (start, validCount and emptyCount) in a file header, after the base
 * metadata fields, and reads and writes them directly in the header buffer.
 * ListHeadFieldCollection lays out where each counter sits. Each field is placed by add(4) on the
 * field before it, beginning from the base collection's lastField.
 */
package kd.bos.olapServer.memoryMappedFiles

import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.ByteBufferResource
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBufferResource

/**
 * Unless a caller passes another collection, every instance shares one default head layout held in
 * the companion.
 */
open class ListMetadata constructor(byteResource: IByteBufferResource, private val headItems: ListMetadata.ListHeadFieldCollection = ListHeadItems) : AbstractMetadata(byteResource, headItems) {

    constructor(fileName: String, headItems: ListMetadata.ListHeadFieldCollection = ListHeadItems, isReadonly: Boolean = false) : this(ByteBufferResource(fileName, isReadonly), headItems) {

    }

    private companion object {
        val ListHeadItems: ListMetadata.ListHeadFieldCollection = ListMetadata.ListHeadFieldCollection()
    }

    open class ListHeadFieldCollection : AbstractMetadata.AbstractHeadFieldCollection {
        val startField: FileHeadField

        val validCountField: FileHeadField

        val emptyCountField: FileHeadField

        /**
         * Reporting emptyCountField as lastField lets a derived collection append more fields
         * after these three.
         */
        override val lastField: FileHeadField
            get() = emptyCountField

        // Three 4-byte int fields appended after the base head fields
        @JvmOverloads constructor(fileType: String = "Example Shrek OLAP List:Sample Author") : super(fileType) {
            startField = super.lastField.add(4)
            validCountField = startField.add(4)
            emptyCountField = validCountField.add(4)
        }
    }

    var start: Int
        get() = this.fileHeadBuffer.getInt(headItems.startField.offset)
        set(value) {
            this.fileHeadBuffer.putInt(headItems.startField.offset, value)
        }

    var validCount: Int
        get() = this.fileHeadBuffer.getInt(headItems.validCountField.offset)
        set(value) {
            this.fileHeadBuffer.putInt(headItems.validCountField.offset, value)
        }

    var emptyCount: Int
        get() = this.fileHeadBuffer.getInt(headItems.emptyCountField.offset)
        set(value) {
            this.fileHeadBuffer.putInt(headItems.emptyCountField.offset, value)
        }

    /**
     * For example, start 2, validCount 5 and emptyCount 3 give count 10 and last 6. When
     * validCount is 0, last is start - 1.
     */
    val count: Int
        get() = this.start + this.validCount + this.emptyCount

    val last: Int
        get() = this.start + this.validCount - 1
}
