/*
 * Stores a growing list of rows of dimension keys, one member per dimension, as one bitmap of row
 * positions per member, so a row is the set of members whose bit is set at its position. Rows are
 * first collected in a 64-row block held in memory as one long word per member. When the block
 * fills, those words are written into the member bitmaps. Bitmaps are only fetched through the
 * supplied factory when a member is first needed. force pushes a partly filled block into the
 * bitmaps and then forces them, and close closes every bitmap that has been fetched.
 */
package kd.bos.olapServer.memoryMappedFiles.minBitmaps

import java.io.Closeable
import java.util.BitSet

import kd.bos.olapServer.collections.IDataContainer
import kd.bos.olapServer.collections.IListEqualEx
import kd.bos.olapServer.collections.IMutableList
import kd.bos.olapServer.common.getBit
import kd.bos.olapServer.dataEntities.DimensionKeysBase
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.Member
import kd.bos.olapServer.tools.Res

open class MinDimensionKeysList : IMutableList<IDimensionKeys>, IListEqualEx<IDimensionKeys>, IDataContainer {

    private val _cube: Cube
    /**
     * Factory that yields the bitmap of one member, called at most once per member slot because
     * its result is kept in _memberBitmaps.
     */
    private val _getBitmap: (Dimension, Member) -> IMinMutableBitmap
    private var _count: Int

    // one bit per row of the current 64-row block, per member
    private val _lastValues: LongArray
    /**
     * True while the list was opened with a partly filled last block whose stored bits have not
     * yet all been merged into _lastValues.
     */
    private var _needReadLastValue: Boolean
    /**
     * Offset of each dimension's first member in the flat per-member arrays; with dimensions of 3
     * and 5 members it holds 0 and 3, for 8 slots in all.
     */
    private val _dimStartIndex: IntArray
    /**
     * Number of rows already placed in the current block, from 0 to 63.
     */
    private var _remCount: Int
    private val _memberBitmaps: Array<IMinMutableBitmap?>
    /**
     * Member slots touched since the last flush, appended one per dimension for each added row, so
     * entries of one dimension sit dimension-count apart.
     */
    private val _dirtyMembers: IntArray
    /**
     * Entries before this position were already written by updateLastValues.
     */
    private var _dirtyStart: Int = 0
    private var _dirtySize: Int = 0
    /**
     * Members whose bitmaps were updated and must be forced next time.
     */
    private val _forceMembersSet: BitSet
    // with few members all of them are scanned instead of tracking dirty ones
    private val _smallMembersUpdateMode: Boolean

    constructor(
        _cube: Cube, _count: Int,
        _getBitmap: (Dimension, Member) -> IMinMutableBitmap) {
        this._cube = _cube
        this._getBitmap = _getBitmap
        this._count = _count

        // With 130 existing rows the last block holds 2 rows, so it must be merged from the stored
        // bitmaps before it is read or rewritten.
        _needReadLastValue = _count % 64 != 0
        _dimStartIndex = IntArray(_cube.dimensions.count)
        _remCount = _count % 64

        var membersCount = 0
        for (i in _dimStartIndex.indices) {
            val dim = _cube.dimensions[i]
            _dimStartIndex[i] = membersCount
            membersCount += dim.members.count
        }
        _lastValues = LongArray(membersCount)
        _memberBitmaps = arrayOfNulls(membersCount)
        // With 2 dimensions the limit is 512 member slots; below it a full scan of all slots is
        // cheap enough.
        _smallMembersUpdateMode = membersCount < _dimStartIndex.size * 64 * 4
        if (_smallMembersUpdateMode) {
            _dirtyMembers = intArrayOf()
            _forceMembersSet = BitSet()
        }
        else {
            // A block adds at most 64 rows, each with one entry per dimension.
            _dirtyMembers = IntArray(_dimStartIndex.size * 64)
            _forceMembersSet = BitSet(membersCount)
        }
    }

    override fun add(value: IDimensionKeys): Int {
        val lastValues = _lastValues
        // Sets the bit for this row in the word of each key's member; the flat slot is the
        // dimension's start offset plus the member index.
        for (i in 0 until value.count) {
            val memberIndex = _dimStartIndex[i] + value[i]
            lastValues[memberIndex] = lastValues[memberIndex] or (1L shl _remCount)
            if (!_smallMembersUpdateMode) {
                _dirtyMembers[_dirtySize++] = memberIndex
            }
        }
        _remCount++
        if (_remCount == 64)
            putAndResetLastValues()
        // Returns the position of the new row, then counts it.
        return _count++
    }

    override val count: Int
        get() = _count

    /**
     * Fetches a member bitmap on first use and, while an inherited partial block is pending,
     * merges its stored word for the current block into _lastValues so later writes keep the
     * earlier rows.
     */
    private fun getBitmap(index: Int): IMinMutableBitmap {
        var bitmap = _memberBitmaps[index]
        if (bitmap == null) {
            var dim : Dimension? = null
            var member : Member? = null
            // Finds the dimension by scanning start offsets from the last one down; the first
            // start not above index owns the slot.
            var i = _dimStartIndex.size - 1
            while (i >= 0) {
                if (index >= _dimStartIndex[i]) {
                    dim = _cube.dimensions[i]
                    member = dim.members[index - _dimStartIndex[i]]
                    break
                }
                --i
            }
            if (dim != null && member != null) {
                bitmap = _getBitmap(dim, member)
                _memberBitmaps[index] = bitmap

                val longIndex = _count / 64
                if (_needReadLastValue)
                    _lastValues[index] = _lastValues[index] or bitmap[longIndex]
            }
            else
                throw Res.getRuntimeException(Res.MinDimensionKeysListException_1, index)
        }
        return bitmap
    }

    /**
     * Writes each non-empty member word of the full block at block number _count / 64 and clears
     * it; must run before _count is incremented so the block number is still that of the full
     * block.
     */
    private fun putAndResetLastValues() {
        val longIndex = _count / 64
        val lastValues = _lastValues
        val memberBitmaps = _memberBitmaps
        if (_smallMembersUpdateMode) {
            for (i in lastValues.indices) {
                if (lastValues[i] != 0L) {
                    val bitmap = memberBitmaps[i] ?: getBitmap(i)
                    bitmap.update(longIndex, lastValues[i])
                    lastValues[i] = 0
                }
            }
        }
        else {
            val dimSize = _dimStartIndex.size
            val dirtyMembers = _dirtyMembers
            val dirtyArraySize = _dirtySize
            for (dimIndex in 0 until dimSize) {
                // Walks one dimension's entries at a time in row order; repeats of a member are
                // skipped because its word is zero after the first write.
                for (j in _dirtyStart + dimIndex until dirtyArraySize step dimSize) {
                    val i = dirtyMembers[j]
                    if (lastValues[i] != 0L) {
                        val bitmap = memberBitmaps[i] ?: getBitmap(i)
                        bitmap.update(longIndex, lastValues[i])
                        _forceMembersSet[i] = true
                        lastValues[i] = 0
                    }
                }
            }
            // Slots already written by updateLastValues but not touched again are only cleared
            // here.
            for (i in 0 until _dirtyStart)
                lastValues[dirtyMembers[i]] = 0L
            _dirtyStart = 0
            _dirtySize = 0
        }
        _needReadLastValue = false
        _remCount = 0
    }

    /**
     * Writes the partial block into the bitmaps without clearing _lastValues, so the next flush
     * can write the full word again, and marks the current dirty entries as written.
     */
    private fun updateLastValues() {
        if (_remCount > 0) {
            if (_remCount >= 64)
                throw Res.getRuntimeException(Res.MinDimensionKeysListException_2, _remCount)
            val longIndex = _count / 64
            val lastValues = _lastValues
            if (_smallMembersUpdateMode) {
                for (i in lastValues.indices) {
                    if (lastValues[i] != 0L) {
                        val bitmap = _memberBitmaps[i] ?: getBitmap(i)
                        bitmap.update(longIndex, lastValues[i])
                    }
                }
            }
            else {
                val dimSize = _dimStartIndex.size
                var lastUpdateMemberIndex = -1
                for (dimIndex in 0 until dimSize) {
                    for (j in _dirtyStart + dimIndex until _dirtySize step dimSize) {
                        val i = _dirtyMembers[j]
                        // Skips a member repeated directly after itself within one dimension's
                        // walk.
                        if (i != lastUpdateMemberIndex && lastValues[i] != 0L) {
                            val bitmap = _memberBitmaps[i] ?: getBitmap(i)
                            bitmap.update(longIndex, lastValues[i])
                            _forceMembersSet[i] = true
                            lastUpdateMemberIndex = i
                        }
                    }
                }
                _dirtyStart = _dirtySize
            }
        }
    }

    /**
     * Rows of the current partial block are answered from _lastValues and must be below the row
     * count, while rows of earlier blocks are read from the member bitmaps; with 130 rows, index
     * 129 is bit 1 of block 2 and uses _lastValues, while index 100 reads word 1 of each bitmap.
     */
    override fun isValueAtIndex(index: Int, value: IDimensionKeys): Boolean {
        val longIndex = index / 64
        val bitIndex = index % 64
        if (longIndex == _count / 64) {
            if (bitIndex < _remCount)
                return isValueAtLastValues(bitIndex, value)
            else
                throw Res.getIndexOutOfBoundsException(Res.MinDimensionKeysListException_3, index, count)
        }
        else {
            for (i in 0 until value.count) {
                val longValue = getBitmap(_dimStartIndex[i] + value[i])[longIndex]
                if (longValue == 0L || !getBit(longValue, bitIndex))
                    return false
            }
        }
        return true
    }

    private fun isValueAtLastValues(bitIndex: Int, value: IDimensionKeys): Boolean {
        for (i in 0 until value.count) {
            val memberIndex = _dimStartIndex[i] + value[i]
            // Fetching the bitmap merges any stored bits of the partial block before the word is
            // read.
            if (_needReadLastValue)
                getBitmap(memberIndex)
            val longValue = _lastValues[memberIndex]
            if (longValue == 0L || !getBit(longValue, bitIndex))
                return false
        }
        return true
    }

    /**
     * Returns a view that reads the row from the bitmaps each time a dimension is asked for.
     */
    override fun get(index: Int): IDimensionKeys {
        return SimpleDimensionKeys(index, this)
    }

    /**
     * Returns the offset, within the dimension, of the first member whose bit is set at this row,
     * scanning that dimension's slots from its start offset to the next dimension's start.
     */
    private fun getDimensionValue(index: Int, dimensionIndex: Int): Int {
        val longIndex = index / 64
        val bitIndex = index % 64
        val start = _dimStartIndex[dimensionIndex]
        val end = if (dimensionIndex < _dimStartIndex.size - 1) _dimStartIndex[dimensionIndex + 1] else _memberBitmaps.size
        if (longIndex == _count / 64) {
            if (bitIndex < _remCount) {
                for (i in start until end) {
                    if (_needReadLastValue)
                        getBitmap(i)
                    val longValue = _lastValues[i]
                    if (longValue != 0L && getBit(longValue, bitIndex))
                        return i - start
                }
            }
            else
                throw Res.getRuntimeException(Res.MinDimensionKeysListException_3, index, count)
        }
        else {
            for (i in start until end) {
                val longValue = getBitmap(i)[longIndex]
                if (longValue != 0L && getBit(longValue, bitIndex))
                    return i - start
            }
        }
        // Reached when no member of the dimension has the row's bit set.
        throw Res.getRuntimeException(Res.CommonException_6, index)
    }

    private class SimpleDimensionKeys : DimensionKeysBase {

        private val index: Int
        private val owner: MinDimensionKeysList

        constructor(index: Int, owner: MinDimensionKeysList):super(owner._cube) {
            this.index = index
            this.owner = owner
        }

        override fun get(dimensionIndex: Int): Int {
            return owner.getDimensionValue(index, dimensionIndex)
        }

        override fun equals(other: IDimensionKeys): Boolean {
            // Rows with a different number of keys are never equal.
            return other.count == count && owner.isValueAtIndex(index, other)
        }
    }

    /**
     * The partial block must be written first so that the forced bitmaps include it.
     */
    override fun force() {
        updateLastValues()

        if (_smallMembersUpdateMode) {
            for (memberBitMap in _memberBitmaps)
                (memberBitMap as? IDataContainer)?.force()
        }
        else {
            var i = _forceMembersSet.nextSetBit(0)
            while (i >= 0) {
                (_memberBitmaps[i] as? IDataContainer)?.force()
                i = _forceMembersSet.nextSetBit(i + 1)
            }
            _forceMembersSet.clear()
        }
    }

    /**
     * Only bitmaps fetched so far are closed.
     */
    override fun close() {
        for (memberBitMap in _memberBitmaps)
            (memberBitMap as? Closeable)?.close()
    }
}
