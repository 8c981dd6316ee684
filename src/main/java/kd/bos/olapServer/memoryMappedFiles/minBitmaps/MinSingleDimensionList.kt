/*
 * Keeps a list of member positions for one dimension as one bitmap per member, where bit i of word
 * w in a member's bitmap marks list element w*64+i as holding that member. Appends collect the
 * current partial word for each member in lastValues and write it into the bitmaps once 64
 * elements fill it. Reads of that word look in lastValues, while reads of earlier words scan each
 * member's bitmap in turn. Bitmaps are fetched lazily through getBitmap and cached.
 */
package kd.bos.olapServer.memoryMappedFiles.minBitmaps

import java.io.Closeable

import kd.bos.olapServer.collections.IDataContainer
import kd.bos.olapServer.collections.IMutableListInt
import kd.bos.olapServer.common.getBit
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.Member
import kd.bos.olapServer.tools.Res

class MinSingleDimensionList(dimension: Dimension,
                             count: Int,
                             private val getBitmap: (Dimension, Member) -> IMinMutableBitmap) : IMutableListInt, IDataContainer {

    private var _count: Int = count
    override val count: Int get() = _count

    private val dimension: Dimension = dimension
    private val memberCount: Int = dimension.members.count
    private val lastValues = LongArray(memberCount)
    /**
     * When the stored count ends mid-word, the bits of that word already in storage are merged
     * into lastValues lazily by getBitmap, until the word is written out.
     */
    private var needReadLastValue: Boolean = _count % 64 != 0
    private val memberBitmaps = arrayOfNulls<IMinMutableBitmap>(memberCount)
    private var remCount = _count % 64


    override fun add(value: Int): Int {
        require(0 <= value && value < memberCount)
        lastValues[value] = lastValues[value] or (1L shl remCount)
        remCount++
        if (remCount == 64) {
            putAndResetLastValues()
        }
        val oldCount = _count
        _count++
        return oldCount
    }

    override fun get(index: Int): Int {
        require(0 <= index && index < count)
        val longIndex = index / 64
        val bitIndex = index % 64
        // Finding an element costs one word lookup per member, stopping at the first member with
        // the bit set.
        if (longIndex == _count / 64) {
            for (member in 0 until memberCount) {
                if (needReadLastValue)
                    getBitmap(member)
                val longValue = lastValues[member]
                if (longValue != 0L) {
                    if (getBit(longValue, bitIndex))
                        return member
                }
            }
        } else {
            var member = 0
            while (member < memberCount) {
                val longValue = getBitmap(member).get(longIndex)
                if (longValue != 0L) {
                    if (getBit(longValue, bitIndex))
                        return member
                }
                member++
            }
        }
        // Reached only when no member has the bit set.
        val name = dimension.name
        println(name)
        throw Res.getRuntimeException(Res.CommonException_6, index)
    }

    private fun getBitmap(index: Int): IMinMutableBitmap {
        var memberBitmap = memberBitmaps[index]
        if (memberBitmap == null) {
            val member = dimension.members[index]
            memberBitmap = getBitmap.invoke(dimension, member)
            memberBitmaps[index] = memberBitmap
        }
        val longIndex = _count / 64
        if (needReadLastValue) {
            // Because this is an OR, repeated merges change nothing, so get can call it for every
            // member on each read.
            lastValues[index] = lastValues[index] or memberBitmap.get(longIndex)
        }
        return memberBitmap
    }

    private fun putAndResetLastValues() {
        val longIndex = _count / 64
        for (index in 0 until memberCount) {
            if (lastValues[index] != 0L) {
                val memberBitmap = memberBitmaps[index] ?: getBitmap(index)
                memberBitmap.update(longIndex, lastValues[index])
                lastValues[index] = 0
            }
        }
        // The next word starts empty, so stored bits no longer need merging.
        needReadLastValue = false
        remCount = 0
    }

    private fun updateLastValues() {
        // Writes the partial word without clearing it, so later appends keep building the same
        // word, and the whole word is written again once it fills.
        if (remCount > 0) {
            val longIndex = _count / 64
            for (index in 0 until memberCount) {
                if (lastValues[index] != 0L) {
                    val memberBitmap = memberBitmaps[index] ?: getBitmap(index)
                    memberBitmap.update(longIndex, lastValues[index])
                }
            }
        }
    }

    override fun force() {
        updateLastValues()
        for (memberBitmap in memberBitmaps) {
            (memberBitmap as? IDataContainer)?.force()
        }
    }

    override fun close() {
        for (memberBitmap in memberBitmaps) {
            (memberBitmap as? Closeable)?.close()
        }
    }
}
