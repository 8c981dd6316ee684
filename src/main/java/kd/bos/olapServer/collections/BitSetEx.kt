/*
 * Keeps a growable set of non-negative bit indexes in a LongArray of 64-bit words, where bit n
 * lives in word n shr 6. wordsInUse counts the words up to the highest non-zero one. Every mutator
 * keeps that count trimmed so words at or above it stay zero, and checkInvariants asserts this.
 * and, andNot and or combine two sets word by word over their in-use prefixes. nextSetBit and
 * nextClearBit skip whole words using trailing-zero counts, and toString walks the set bits with
 * them.
 */
package kd.bos.olapServer.collections

class BitSetEx : ICloneable<BitSetEx> {
    companion object {
        private const val ADDRESS_BITS_PER_WORD = 6
        /**
         * 64 bits per word, so bitIndex shr 6 gives the word index.
         */
        private const val BITS_PER_WORD = 1 shl ADDRESS_BITS_PER_WORD
        private const val WORD_MASK = -1L

        private fun initWords(bitSize: Int): LongArray {
            // Sizes the array to hold bitSize bits, e.g. bitSize 65 gives wordIndex(64)+1 = 2
            // words, while bitSize 0 gives wordIndex(-1)+1 = 0 words.
            return LongArray(wordIndex(bitSize - 1) + 1)
        }

        // bit 所在的 word 索引
        private fun wordIndex(bitIndex: Int): Int {
            // Arithmetic shift divides by 64, e.g. bit 130 is in word 2.
            return bitIndex shr ADDRESS_BITS_PER_WORD
        }
    }

    /**
     * Backing storage; it may be longer than wordsInUse, and the tail beyond it is always zero.
     */
    private var words: LongArray
    private var wordsInUse = 0

    constructor() {
        this.words = initWords(BITS_PER_WORD)
    }

    constructor(bitSize:Int){
        if (bitSize < 0) {
            throw NegativeArraySizeException("bitSize < 0: $bitSize")
        }
        this.words = initWords(bitSize)
    }

    /**
     * Takes the array as given and does not copy it, so callers must hand over an array they no
     * longer share.
     */
    private constructor(words:LongArray, wordsInUse:Int){
        this.words = words
        this.wordsInUse = wordsInUse
    }

    fun isEmpty() = this.wordsInUse == 0

    private fun checkInvariants() {
        assert(this.wordsInUse == 0 || this.words[this.wordsInUse - 1] != 0L)
        assert(this.wordsInUse >= 0 && this.wordsInUse <= this.words.size)
        assert(this.wordsInUse == this.words.size || this.words[this.wordsInUse] == 0L)
    }

    // 重新计算有效 word 数
    private fun recalculateWordsInUse() {
        // Scans down from the old top word, so it only shrinks the count.
        var i = this.wordsInUse - 1
        while (i >= 0 && this.words[i] == 0L) {
            i--
        }
        this.wordsInUse = i + 1
    }

    //确保容量足够
    private fun ensureCapacity(wordsRequired: Int) {
        if (this.words.size < wordsRequired) {
            // Doubles the capacity, or grows straight to wordsRequired if that is larger, to
            // amortise repeated growth.
            val request = Math.max(2 * this.words.size, wordsRequired)
            this.words = this.words.copyOf(request)
        }
    }

    // 按容量扩张，比如 set bit 时，设置最大位置，超过当前容量时扩容
    private fun expandTo(wordIndex: Int) {
        val wordsRequired = wordIndex + 1
        // Only raises wordsInUse. The newly counted words are already zero, because words above
        // the count are kept zero and copyOf pads with zeros.
        if (this.wordsInUse < wordsRequired) {
            ensureCapacity(wordsRequired)
            this.wordsInUse = wordsRequired
        }
    }

    fun set(bitIndex:Int){
        if (bitIndex < 0) throw IndexOutOfBoundsException("bitIndex < 0: $bitIndex")

        val wordIndex = wordIndex(bitIndex)
        expandTo(wordIndex)

        // Long shl uses only the low 6 bits of the shift, so 1L shl 70 equals 1L shl 6 and picks
        // the bit inside the word.
        this.words[wordIndex] = this.words[wordIndex] or (1L shl bitIndex)
        checkInvariants()
    }

    fun set(bitIndex:Int, value:Boolean){
        if (value)
            set(bitIndex)
        else
            clear(bitIndex)
    }

    fun clear(bitIndex:Int){
        if (bitIndex < 0) throw IndexOutOfBoundsException("bitIndex < 0: $bitIndex")
        val wordIndex = wordIndex(bitIndex)
        // Bits in words past wordsInUse are already clear.
        if (wordIndex >= this.wordsInUse) return

        this.words[wordIndex] = this.words[wordIndex] and (1L shl bitIndex).inv()
        // Clearing may have zeroed the top word, so the in-use count is trimmed again.
        recalculateWordsInUse()
        checkInvariants()
    }

    fun clear() {
        // Zeroes only the in-use words from the top down and keeps the array capacity.
        while (this.wordsInUse > 0)
            this.words[--this.wordsInUse] = 0L
    }

    operator fun get(bitIndex:Int):Boolean{
        if (bitIndex < 0) throw IndexOutOfBoundsException("bitIndex < 0: $bitIndex")

        checkInvariants()

        val wordIndex = wordIndex(bitIndex)
        // Any bit past the in-use words reads as false without touching the array.
        return wordIndex < this.wordsInUse && this.words[wordIndex] and (1L shl bitIndex) != 0L
    }

    fun nextSetBit(fromIndex:Int):Int{
        if (fromIndex < 0) throw IndexOutOfBoundsException("fromIndex < 0: $fromIndex")

        checkInvariants()

        var u = wordIndex(fromIndex)
        if (u >= this.wordsInUse) return -1

        // The mask drops bits below fromIndex in the first word, e.g. fromIndex 70 scans word 1
        // with its bits 0..5 ignored.
        var word = this.words[u] and (-1L shl fromIndex)

        while (true) {
            if (word != 0L)
                return u * BITS_PER_WORD + java.lang.Long.numberOfTrailingZeros(word)

            if (++u == this.wordsInUse)
                return -1

            word = this.words[u]
        }
    }

    private fun nextClearBit(fromIndex: Int): Int {
        if (fromIndex < 0) throw IndexOutOfBoundsException("fromIndex < 0: $fromIndex")

        checkInvariants()

        var u = wordIndex(fromIndex)
        // Past the in-use words every bit is clear, so fromIndex itself is the answer.
        if (u >= this.wordsInUse) return fromIndex

        var word = this.words[u].inv() and (-1L shl fromIndex)

        while (true) {
            if (word != 0L)
                return u * BITS_PER_WORD + java.lang.Long.numberOfTrailingZeros(word)

            if (++u == this.wordsInUse)
                // All in-use words were full, so the first clear bit is the one just past them.
                return this.wordsInUse * BITS_PER_WORD

            word = this.words[u].inv()
        }
    }

    /**
     * Returns the highest set bit plus one, e.g. 2 words in use with top word 0b100 gives 64 + (64
     * - 61) = 67.
     */
    fun getLength()=
        if (this.wordsInUse == 0) 0
        else BITS_PER_WORD * (this.wordsInUse - 1) + (BITS_PER_WORD - java.lang.Long.numberOfLeadingZeros(this.words[this.wordsInUse - 1]))

    fun containsAll(set: BitSetEx): Boolean {
        // The other set's top in-use word is non-zero, so having more in-use words means it holds
        // a bit that this set lacks.
        if (this.wordsInUse < set.wordsInUse) return false

        for (i in set.wordsInUse - 1 downTo 0){
            val a = this.words[i]
            val b = set.words[i]
            // Infix and binds tighter than !=, so this tests that every bit of b is also in a.
            if (a and b != b) return false
        }
        return true
    }

    val cardinality:Int
        get() {
            var sum = 0
            for (i in 0 until this.wordsInUse)
                sum += java.lang.Long.bitCount(this.words[i])
            return sum
        }

    // 两个集合交集
    fun and(set: BitSetEx) {
        if (this === set) return
        // sets 可能不是等长，两个集合自己的有效 words 也可能不等, 所以以 words 自己等有效 words 为准

        while (this.wordsInUse > set.wordsInUse)
            // Words beyond the other set's in-use words would be ANDed with zero, so they are
            // cleared directly.
            this.words[--this.wordsInUse] = 0L

        for (i in 0 until this.wordsInUse)
            this.words[i] = this.words[i] and set.words[i]

        recalculateWordsInUse()
        checkInvariants()
    }

    // 移除 set 中存在的 bit
    // 差集
    fun andNot(set: BitSetEx) {
        // Only the shared prefix can change: past the other set's in-use words its words are zero
        // and would leave these unchanged.
        for (i in Math.min(wordsInUse, set.wordsInUse) - 1 downTo 0)
            this.words[i] = this.words[i] and set.words[i].inv()

        recalculateWordsInUse()
        checkInvariants()
    }

    //并集
    fun or(set: BitSetEx) {
        if (this === set) return

        // sets 可能不是等长，两个集合自己的有效 words 也可能不等, 所以以 words 自己的有效 words 为准
        val wordsInCommon = Math.min(this.wordsInUse, set.wordsInUse)

        if (this.wordsInUse < set.wordsInUse) {
            ensureCapacity(set.wordsInUse)
            this.wordsInUse = set.wordsInUse
        }

        for (i in 0 until wordsInCommon)
            this.words[i] = this.words[i] or set.words[i]

        if (wordsInCommon < set.wordsInUse)
            // Copies the other set's words past the shared prefix unchanged, since this set had
            // zeros there.
            set.words.copyInto(this.words, wordsInCommon, wordsInCommon, this.wordsInUse)
        checkInvariants()
    }

    /**
     * Capacity in bits of the backing array, not the highest set bit.
     */
    val size
        get() = this.words.size * BITS_PER_WORD

    override fun clone(): BitSetEx {
        // copyOf gives the clone its own array, so later changes to either set do not affect the
        // other.
        return BitSetEx(this.words.copyOf(), this.wordsInUse)
    }

    override fun toString(): String {
        checkInvariants()
        // Initial buffer estimate of about 6 characters per bit.
        val numBits = if (wordsInUse > 128) cardinality else wordsInUse * BITS_PER_WORD
        val b = StringBuilder(6 * numBits + 2)
        b.append('{')

        var i = nextSetBit(0)
        if (i != -1) {
            b.append(i)
            // ++i >= 0 stops the loop if i overflows past Int.MAX_VALUE.
            while (++i >= 0) {
                i = nextSetBit(i)
                if (i < 0)
                    break
                // Appends the whole run of consecutive set bits up to the next clear bit without
                // searching again for each bit.
                val endOfRun = nextClearBit(i)
                do {
                     b.append(", ").append(i)
                } while (++i != endOfRun);
            }
        }

        b.append('}')
        return b.toString()
    }
}
