/*
 * Picks hash table capacities. GetPrime returns the first entry of an ascending table that is at
 * least min, and past the table it searches odd numbers with IsPrime. ExpandPrime doubles a size,
 * then rounds it up through GetPrime.
 */
package kd.bos.olapServer.collections

internal object HashHelpers {

    const val MaxPrimeArrayLength = 0x7FEFFFFD
    const val HashPrime = 101

    val primes = arrayOf(
        7,
        163,
        14591,
        75431,
        324449,
        1395263,
        4999559,
        9999161,
        19998337,
        39996683,
        79993367,
        159986773,
        319973567,
        639947149,
        1279894313,
        2085579079
    )

    /**
     * Doubles the size. If doubling passes MaxPrimeArrayLength from below, it returns that cap; the
     * doubled size is compared unsigned, so one that overflows Int passes it too.
     */
    fun ExpandPrime(oldSize: Int): Int {
        // E.g. oldSize 1,100,000,000 overflows to a negative Int, whose unsigned value is above
        // the cap, so the cap is returned.
        val newSize = 2 * oldSize
        if (newSize.toUInt() > MaxPrimeArrayLength.toUInt() && MaxPrimeArrayLength > oldSize) {
            return MaxPrimeArrayLength
        }
        return GetPrime(newSize)
    }

    fun GetPrime(min: Int): Int {
        require(min >= 0)
        for (i in primes.indices) {
            val prime = primes[i]
            // E.g. GetPrime(100) returns 163, the first table entry that is not below 100.
            if (prime >= min) return prime
        }

        // Forces the start odd so the search can step by 2.
        var i = min or 1
        while (i < kotlin.Int.MAX_VALUE) {
            // Skips candidates where i - 1 is a multiple of HashPrime.
            if (IsPrime(i) && (i - 1) % HashPrime != 0) return i
            i += 2
        }
        // Reached only if the odd search finds nothing below Int.MAX_VALUE.
        return min
    }

    fun IsPrime(candidate: Int): Boolean {
        if (candidate and 1 != 0) {
            // Trial division by odd divisors up to the square root is enough to find any factor.
            val limit = Math.sqrt(candidate.toDouble()).toInt()
            var divisor = 3
            while (divisor <= limit) {
                if (candidate % divisor == 0) return false

                divisor += 2
            }
            return true
        }
        // Even candidates count as prime only when equal to 2.
        return candidate == 2
    }
}
