/*
 * Defines the header layout of a heap byte file: the base header fields, then one Int for
 * lastPosition, then 256 Int free-node slots. The accessors read and write these at fixed offsets
 * in fileHeadBuffer, and headLength is where the free-node block ends. initFile lays down the base
 * header and sets a new file's lastPosition.
 */
package kd.bos.olapServer.memoryMappedFiles.dynamicData

import kd.bos.olapServer.memoryMappedFiles.AbstractMetadata
import kd.bos.olapServer.memoryMappedFiles.FileHeadField
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.ByteBufferResource
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBuffer
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBufferResource

/*
描述:堆字节文件的文件头元数据
 */
class HeapByteMetadata(
    byteResource: IByteBufferResource, private val headItems:MeasureValueFileHeadCollection=FileHead)
    : AbstractMetadata(byteResource, headItems) {

    private companion object {
        /**
         * One shared default layout is used by every instance that does not supply its own.
         */
        val FileHead = MeasureValueFileHeadCollection()
    }

    class MeasureValueFileHeadCollection: AbstractHeadFieldCollection("Sample OLAP Team:Ada Bo Cid Dee Eli") {
        val _lastPositionField: FileHeadField = super.lastField.add(Int.SIZE_BYTES)
        //256个空闲节点,每个节点一个Int
        val _freeNodeField: FileHeadField = _lastPositionField.add(256 * java.lang.Integer.BYTES);

        /**
         * Returning the free-node field as lastField makes headLength, and any field added after
         * it, start past the 256 slots.
         */
        override val lastField: FileHeadField get() {
            return _freeNodeField;
        }
    }

    /**
     * Opens a ByteBufferResource on the named file, optionally read-only, and delegates to the
     * primary constructor.
     */
    constructor(fileName:String,headItems:MeasureValueFileHeadCollection=FileHead,
                isReadonly:Boolean = false) : this
        (ByteBufferResource(fileName, isReadonly),headItems)

    var lastPosition: Int
        get() = fileHeadBuffer.getInt(headItems._lastPositionField.offset)
        set(newLast) = fileHeadBuffer.putInt(headItems._lastPositionField.offset,newLast)
    fun getHeadFreeNodeByIndex(index: Int): Int {
        require(index in 0..255)
        // Slot index i sits at the free-node offset plus i*4; e.g. index 3 is 12 bytes in.
        return fileHeadBuffer.getInt(headItems._freeNodeField.offset + index * 4)
    }

    fun setHeadFreeNodeByIndex(index: Int, value:Int ) {
        // Negative values are rejected, so a slot holds only zero or a positive Int.
        require(index in 0..255 && value >= 0)
        fileHeadBuffer.putInt(headItems._freeNodeField.offset + index * 4, value )
    }

    val headLength: Long
        get() = headItems.lastField.end

    override fun initFile( items:AbstractMetadata.AbstractHeadFieldCollection,  fileHeadBuffer: IByteBuffer) {
        super.initFile(items, fileHeadBuffer)
        // headItems must be a MeasureValueFileHeadCollection, or the cast throws
        // ClassCastException.
        // lastPosition starts at 1 in a new file, not 0.
        fileHeadBuffer.putInt((items as MeasureValueFileHeadCollection)._lastPositionField.offset, 1)
    }
}
