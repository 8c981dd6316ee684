/*
 * Presents the containers of a BigPageListProvider as one flat page space, where a global page
 * index equals the container index times 0xFFFF plus the local index. allot tries containers from
 * last to first and adds a new one when none has room. resize first tries to grow in place. If
 * that fails, it allocates pageCount+addCount pages in another container, copies the data and
 * releases the old pages. getBuffer splits a global range back into its container and local range.
 */
package kd.bos.olapServer.memoryMappedFiles.minBitmapsV3

import kd.bos.olapServer.collections.ICloneable
import kd.bos.olapServer.collections.IDataContainer
import kd.bos.olapServer.collections.Range
import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBuffer

/**
 * 按偏移扁平化访问[BigPageListProvider]
 */
class MinMutableVirtualListPage(private val provider:BigPageListProvider)
    :ICloneable<MinMutableVirtualListPage>,IDataContainer{

    /**
     * 分配一个页
     */
    fun allot():Range{
        val size = provider.containerCount;
        // The newest container is tried first, and earlier ones only if it has no free page.
        for (i in size - 1 downTo  0) {
            val pageRange = provider.getContainer(i).allot();
            if(pageRange!=null){
                return transformRange(i,pageRange);
            }
        }

        //已有的ListPage均不可用，添加一个
        val listPages = provider.getOrAddContainer(size);
        // A container just obtained from getOrAddContainer is expected to have room; otherwise
        // this throws.
        return transformRange(size,listPages.allot()?:throw NotSupportedException());
    }

    /**
     * [containerMaxSize=65535]
     *
     * @param pageRange [0-4294967295]
     */
    fun resize(pageRange:Range,addCount:Int=1):Range{

        val size = provider.containerCount;

        // Example: global index 70000 gives container 1 and local page 4465.
        val listIndex = pageRange.index / containerMaxSize;
        val pageIndex = pageRange.index % containerMaxSize;
        val pageCount = pageRange.count;

        val fromPageRange = Range(pageIndex, pageCount);
        //首先尝试原地扩容
        val toPageRange = provider.getContainer(listIndex).resize(fromPageRange,addCount);
        if(toPageRange!=null){
            return transformRange(listIndex,toPageRange);
        }

        // The source buffer stays open through the copy, and use closes it on every return or
        // throw.
        provider.getContainer(listIndex).getBuffer(fromPageRange).use { fromBuffer->

            //尝试分配一个能容纳的页
            for (i in size - 1 downTo  0) {
                // The source container is skipped here because growing in place there already
                // failed.
                if(i==listIndex)
                    continue;

                val toRange = provider.getContainer(i).allot(pageCount+addCount);
                if(toRange!=null){
                    //拷贝
                    provider.getContainer(i).getBuffer(toRange).use { toBuffer -> toBuffer.copy(0,fromBuffer); }
                    // The old pages are released only after the copy, so the data is never left
                    // without a live copy.
                    provider.getContainer(listIndex).releasePage(fromPageRange);
                    return transformRange(i,toRange);
                }
            }

            //已有的ListPage均不可用，添加一个
            val listPages = provider.getOrAddContainer(size);

            val toRange = listPages.allot(pageCount+addCount)
            if(toRange==null){
                //应该不会发生这里，出现了不可恢复的bug.
                throw NotSupportedException();
            }

            listPages.getBuffer(toRange).use { toBuffer-> toBuffer.copy(0,fromBuffer); };
            provider.getContainer(listIndex).releasePage(fromPageRange);

            return transformRange(size,toRange);

        }

    }

    /**
     * [containerMaxSize=65535]
     *
     * @param pageRange [0-4294967295]
     */
    fun getBuffer(pageRange:Range): IByteBuffer {
        val listIndex = pageRange.index / containerMaxSize;
        val pageIndex = pageRange.index % containerMaxSize;
        val pageCount = pageRange.count;

        val fromPageRange = Range(pageIndex, pageCount);
        return provider.getContainer(listIndex).getBuffer(fromPageRange);
    }

    /**
     * [containerMaxSize=65535]
     */
    private fun transformRange(listIndex:Int, range:Range):Range{
        // This is the inverse of the division and remainder in resize and getBuffer.
        return Range(listIndex*containerMaxSize+range.index,range.count);
    }

    override fun clone(): MinMutableVirtualListPage {
        val providerClone = provider.clone();
        // If the provider clone is the same object, this wrapper is reused instead of creating a
        // new one.
        return if(provider===providerClone) this else MinMutableVirtualListPage(providerClone);
    }

    override fun close() {
        provider.close();
    }

    override fun force() {
        provider.force();
    }

    companion object{
        /**
         * The number of page slots given to each container in the flat numbering, 65535.
         */
        private const val containerMaxSize = 0xFFFF
    }
}
