/*
 * Maps one resource as a header region at offset 0 plus a content region after it, and keeps both
 * mappings so later requests reuse them instead of remapping. mapFileHeadBuffer must run before
 * mapContentBuffer, because content sizing and the cached file length both use the header's
 * capacity. _validCapacity marks how much of the content mapping has been handed out and zeroed.
 * resetBeforeReuse clears the data and shrinks that mark, and closeAndDelete releases both
 * mappings before deleting the resource.
 */
package kd.bos.olapServer.memoryMappedFiles.byteBufferProviders

import kd.bos.olapServer.common.ParallelTaskManager
import kotlin.math.max
import kotlin.math.min

class ResourceCacheItem(private val _mappedFile: IMappedResource) {

    companion object {
        const val IntMax = Int.MAX_VALUE.toLong()
        const val InitMinCapacity: Long = 16384
        private const val Alignment_By_4K = (1 shl 12).toLong()
        const val Alignment_By_4K_Mask = Alignment_By_4K - 1;
        const val Alignment_By_4K_Mask_INV = Alignment_By_4K_Mask.inv();

        /**
         * Rounds header plus content up to a 4K multiple, capped at defaultMaxValue + headerSize;
         * e.g. requiredSize 20000 gives (20000+4095) and not 4095 = 20480, while anything up to
         * 16384 gives 16384.
         */
        private fun calcAlignmentSize(requiredSize: Long, headerSize: Long, defaultMaxValue: Long = IntMax ): Long {
            if (requiredSize <= InitMinCapacity) {
                //大部分情况下requiredSize很小,避免频繁扩张
                return InitMinCapacity
            }

            //小于2G采用按4K对齐的方式扩容
            return Math.min((requiredSize + Alignment_By_4K_Mask) and Alignment_By_4K_Mask_INV, defaultMaxValue + headerSize);
        }
    }

    private var _fileLengthCache = -1L; //缓存文件大小
    private var _fileHeaderLengthCache = -1L; //缓存文件头大小

    private var _validCapacity : Long = 0 ; //该值可以小于内存的大小,用于尝试重用旧的内存,当_validCapacity不足时,可以将所清空的内容进行清空(将缺少的摘要,Offset,_validLength等信息写入null),以避免垃圾数据的读写

    private var fileHeadBuffer: IByteBuffer? //缓存文件头buffer
    private var contentBuffer: IByteBuffer? //缓存ByteBuffer

    private var lastTranId = 0L
    var releaseTime =0L //空闲后的释放时间,

    fun getValidFileLength():Long{
        return headBufferSize + _validCapacity; //不返回 mappedFile_bytes_cache.capacity,因为Capacity可能会大于有效数据的范围
    }

    val headBufferSize:Long
        get() = fileHeadBuffer?.capacity ?: 0L

    val contentBufferSize:Long
        get() = contentBuffer?.capacity ?: 0L

    //在将对应的数据全部清空,只有在确认不被外部引用时,才能执行此操作
    fun resetBeforeReuse(){
        fileHeadBuffer?.clearData()

        contentBuffer?.let{
            //还原有效的内存容量,尽可能复用内存
            val capacity = it.capacity

            var contentSize = capacity
            // With header 100 and capacity 20480, the total exceeds 16384, so only min(20480,
            // 16284) = 16284 bytes are cleared and kept valid; if the total is 16384 or less, the
            // whole content buffer is cleared.
            if(capacity + headBufferSize > ResourceCacheItem.InitMinCapacity ){
                //只有大于InitMinCapacity才会尝试还原部分内存
                contentSize = min(capacity, max(ResourceCacheItem.InitMinCapacity - headBufferSize, 0));
            }

            if (contentSize > 0) {
                it.clearData(0, contentSize);
            }
            _validCapacity = contentSize;
        }
    }

    init {
        fileHeadBuffer = null
        contentBuffer = null
    }

    fun mapFileHeadBuffer(size: Long): IByteBuffer {
        // The header is mapped once; later calls must ask for the same size or require throws
        // IllegalArgumentException.
        return fileHeadBuffer?.also { require(it.capacity == size) } ?: createFileHeadBuffer(size)
    }

    private fun createFileHeadBuffer(size: Long): IByteBuffer {
        val result = _mappedFile.map(0, size)
        fileHeadBuffer = result
        _fileHeaderLengthCache = size
        return result
    }


    fun mapContentBuffer(position: Long, minSize: Long): IByteBuffer {
        // With position 100 and minSize 50, the aligned total is 16384, so 16284 content bytes are
        // requested and header plus content stay aligned.
        val requiredContentSize = calcAlignmentSize(position + minSize, position)- position; //对其 + 头部 - 头部(position)
        contentBuffer?.let {
            run {
                if(requiredContentSize > _validCapacity ){
                    //所需容量超过有效容量时,清空新增区域中的旧数据
                    val fileLength = _fileLengthCache - position; //文件可能所剩余的Buffer
                    // Zeroing stops at the mapped end of the file, so the clearData call never
                    // runs past the existing mapping even when more is requested.
                    val endPos:Long = Math.min(requiredContentSize, fileLength)
                    if(_validCapacity < endPos ){
                        it.clearData(_validCapacity, endPos -  _validCapacity)
                    }
                }
                // When the old mapping is too small, control falls through to a remap of the
                // larger size.
                if (it.capacity >= requiredContentSize) {
                    val slice = it.slice(0, requiredContentSize)
                    _validCapacity = requiredContentSize;
                    return slice
                }
            }
        }
        return createContentBuffer(position, requiredContentSize)
    }

    private fun createContentBuffer(position: Long, minSize: Long): IByteBuffer {
        // The new region is mapped before the old one is closed, so if map throws, the previous
        // buffer stays in place.
        val result = _mappedFile.map(position, minSize)
        contentBuffer?.close()
        contentBuffer = result
        _validCapacity = minSize
        _fileLengthCache = headBufferSize + result.capacity
        return result.slice(0, minSize)

    }

    /**
     * 强制刷新
     */
    fun force() {
        // The previous id is passed in and the returned id is stored, which chains each flush
        // after the one queued before it.
        lastTranId = ParallelTaskManager.put(lastTranId){
           fileHeadBuffer?.force()
           contentBuffer?.force()
      }
    }

    fun closeAndDelete() {
        fileHeadBuffer?.close();
        contentBuffer?.close();
        // Both mappings are closed before the resource is deleted.
        _mappedFile.delete();
    }

    override fun toString(): String {
       return  "CacheByteBufferResource : " +  _mappedFile.toString();
   }
}
