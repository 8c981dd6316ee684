package kd.bos.olapServer.common

/**
 * Lets a long task check between steps whether it may go on; nothing cancels one, so it always may.
 */
class CancellableToken {
    fun canContinue(): Boolean = true

    companion object {
        fun getContinueToken(): CancellableToken = CancellableToken()
    }
}
