/*
 * Builds a two-way mapping between a dimension's member positions and fixed numbers that follow
 * the order of UUIDs in uuidSeq. A fresh build gives fixed number 0 to Member.null_ID, then
 * numbers each UUID in turn, so with no null_ID in the sequence the UUID at index i gets i + 1.
 * Passing the previous arrays lets a grown sequence continue from the old end instead of
 * rebuilding.
 */
package kd.bos.olapServer.storages

import java.io.Closeable
import java.util.UUID

import kd.bos.olapServer.collections.ICloneable
import kd.bos.olapServer.collections.IImmutableList
import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.metadata.Member
import kd.bos.olapServer.metadata.MemberCollection
import kd.bos.olapServer.tools.Res

/**
 * 位置与稳定号映射表不可变类
 */
internal class ImmutablePosition2NumberMap : Closeable, ICloneable<ImmutablePosition2NumberMap>,
    IImmutableFixedNumberMap {
    private val uuidSeq: IImmutableList<UUID>
    private val members: MemberCollection
    /**
     * Indexed by fixed number and sized uuidSeq.count + 1 to leave room for the null slot; holds
     * -1 where the UUID has no member.
     */
    private val number2PosMap: IntArray
    private val pos2NumberMap: IntArray
    private var fixedNumber: Int = 0

    constructor(
        uuidSeq: IImmutableList<UUID>,
        members: MemberCollection,
        oldNumber2PosMap: IntArray? = null,
        oldPos2NumberMap: IntArray? = null
    ) {
        this.uuidSeq = uuidSeq
        this.members = members

        val fromIndex: Int
        if (oldNumber2PosMap != null) {
            this.number2PosMap = oldNumber2PosMap.copyOf(uuidSeq.count + 1)
            // The old array already holds the null slot plus one slot per old UUID, so mapping
            // resumes at uuidSeq[size - 1] with fixed number size; e.g. an old size of 3 resumes
            // at uuidSeq[2] with fixed number 3.
            fromIndex = oldNumber2PosMap.size - 1
            this.fixedNumber = oldNumber2PosMap.size
            // The existing position array is reused, not copied, so entries added here are written
            // into the same array the source map holds.
            this.pos2NumberMap = oldPos2NumberMap!!
        } else {
            this.fixedNumber = 0
            this.number2PosMap = IntArray(uuidSeq.count + 1) { _ -> -1 }
            this.pos2NumberMap = IntArray(members.count) { _ -> -1 }
            this.add(Member.null_ID)
            fromIndex = 0
        }
        for (i in fromIndex until uuidSeq.count) {
            val id: UUID = uuidSeq[i]
            //null_ID已经写入
            if (Member.null_ID == id) continue
            this.add(id)
        }
    }

    /**
     * Every call consumes one fixed number even when the UUID is unknown; a second UUID landing on
     * an already numbered position throws.
     */
    private fun add(id: UUID) {
        val member = this.members.tryGet(id)
        if (member != null) {
            if (this.pos2NumberMap.get(member.position) != -1) {
                throw Res.getRuntimeException(Res.position2NumberMapException_1, id)
            }
            this.pos2NumberMap[member.position] = this.fixedNumber
        }
        this.number2PosMap[this.fixedNumber++] = member?.position ?: -1
    }

    /**
     * 根据稳定号返回位置
     */
    override fun getPositionByFixedNumber(fixedNumber: Int): Int {
        try {
            return this.number2PosMap[fixedNumber]
        } catch (ex: IndexOutOfBoundsException) {

            throw IndexOutOfBoundsException(
                "fixedNumber=" + fixedNumber + ",number2PosMap.size=" + this.number2PosMap.size
            )

        }
    }


    /**
     * 根据位置返回稳定号
     */
    override fun tryGetFixedNumberByPosition(position: Int): Int {
        return if (position >= 0 && position < this.pos2NumberMap.size) this.pos2NumberMap[position] else -1
    }

    override fun close() {
        if (this.uuidSeq is Closeable) {
            this.uuidSeq.close()
        }
    }

    override fun clone(): ImmutablePosition2NumberMap {
        val oldCount: Int = this.uuidSeq.count
        if (this.uuidSeq !is ICloneable<*>) {
            throw NotSupportedException("${this.uuidSeq} not support ICloneable.")
        }
        val newUUIDSeq = this.uuidSeq.clone() as? IImmutableList<UUID>
            ?: throw NotSupportedException("${this.uuidSeq} clone() not override.")
        return if (newUUIDSeq === this.uuidSeq) {
            require(newUUIDSeq.count == oldCount)
            this
        } else {
            ImmutablePosition2NumberMap(
                newUUIDSeq, this.members, this.number2PosMap,
                this.pos2NumberMap
            )
        }
    }


}
