/*
 * Gives each cube member position a dense fixed number, in the order the member UUIDs appear in
 * uuidSeq, and maps both ways. The constructor replays uuidSeq through add, and Member.null_ID
 * always takes fixed number 0. getOrCreateFixedNumber appends a new UUID to uuidSeq and then to
 * the arrays, which keeps the sequence and the maps in step. force and close pass through to
 * uuidSeq.
 */
package kd.bos.olapServer.storages

import java.io.Closeable
import java.io.IOException
import java.util.UUID

import kd.bos.olapServer.collections.IDataContainer
import kd.bos.olapServer.collections.IMutableList
import kd.bos.olapServer.metadata.Member
import kd.bos.olapServer.metadata.MemberCollection
import kd.bos.olapServer.tools.Res

class Position2NumberMap(private val uuidSeq: IMutableList<UUID>, private val members:MemberCollection) :IMutableFixedNumberMap, IDataContainer{
    private var number2PosMap=arrayOfNulls<Member>(0)
    private var fix2PosMapSize=0
    /**
     * Indexed by member position and sized to members.count; -1 marks a position that has no fixed
     * number yet.
     */
    private val pos2FixMap:IntArray

    init {
        val count = members.count
        val initializePos2FixMap=IntArray(count)
        for (i in 0 until count){
            initializePos2FixMap[i]=-1
        }
        pos2FixMap=initializePos2FixMap
        // One slot more than uuidSeq, for the null member added first; add grows the array by 16
        // when it is full.
        number2PosMap=arrayOfNulls(uuidSeq.count+1)
        add(Member.null_ID)
        for(i in 0 until uuidSeq.count){
            val id = uuidSeq.get(i)
            if(Member.null_ID != id){
                add(id)
            }
        }
    }

    private fun add(memberUUID:UUID){
        var member = members.tryGet(memberUUID)
        // A UUID seen twice throws. A UUID not found in members still takes a fixed number but is
        // stored as null, so getPositionByFixedNumber returns -1 for it.
        if(member!=null) {
            if (pos2FixMap[member.position] != -1) {
                throw Res.getRuntimeException(Res.Position2NumberMapException_1, memberUUID)
            }
            pos2FixMap[member.position] = fix2PosMapSize
        }
        if(fix2PosMapSize >= number2PosMap.size){
            number2PosMap=number2PosMap.copyOf(fix2PosMapSize+ 16)
        }
        number2PosMap[fix2PosMapSize++]=member
    }

    private fun getMemberByFixedNumber(fixedNumber:Int):Member?{
        require(0 <= fixedNumber && fixedNumber < fix2PosMapSize) { "fixedNumber=$fixedNumber,number2PosMap.size=$fix2PosMapSize" }
        return number2PosMap[fixedNumber]
    }

    override fun getPositionByFixedNumber(fixedNumber: Int): Int {
        return getMemberByFixedNumber(fixedNumber)?.position ?: -1
    }

    override fun getOrCreateFixedNumber(position: Int): Int {
        // Example: with uuidSeq [A, B] and A at position 5, the null member gets 0, A gets 1 and B
        // gets 2, so position 5 gives 1; an unseen position gets 3 after being appended.
        var fixedNumber=pos2FixMap[position]
        if(fixedNumber<0){
            val member=members[position]
            uuidSeq.add(member.ID)
            add(member.ID)
            fixedNumber=pos2FixMap[position]
        }
        return fixedNumber
    }

    override fun tryGetFixedNumberByPosition(position: Int): Int {
        return if((0 <= position && position < pos2FixMap.size)) pos2FixMap[position] else -1
    }

    override fun force(){
        (uuidSeq as? IDataContainer)?.force()
    }

    @Throws(IOException::class)
    override fun close() {
        (uuidSeq as? Closeable)?.close()
    }
}
