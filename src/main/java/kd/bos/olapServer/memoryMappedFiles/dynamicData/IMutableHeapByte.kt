/*
 * Adds in-place update and removal by position to the readable heap-byte contract.
 */
package kd.bos.olapServer.memoryMappedFiles.dynamicData

interface IMutableHeapByte : IImmutableHeapByte {

        /**
         *  描述:
         *  更新固定位置的数据
         */
        fun update(oldPosition: Int, value:ByteArray, len: Int):Int ;

        fun remove( position: Int ):Unit ;


}
