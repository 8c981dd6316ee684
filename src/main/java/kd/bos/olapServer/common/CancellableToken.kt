package kd.bos.olapServer.common

/**
 * Lets a long task check between steps whether it may go on.
 */
class CancellableToken {
    @Volatile
    private var _cancelled = false

    fun cancel() {
        _cancelled = true
    }

    fun canContinue(): Boolean = !_cancelled

    companion object {
        /** A new token that allows going on until it is cancelled. */
        fun getContinueToken(): CancellableToken = CancellableToken()
    }
}
