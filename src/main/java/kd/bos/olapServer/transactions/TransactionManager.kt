package kd.bos.olapServer.transactions

/**
 * The transactions of one cube workspace.
 */
class TransactionManager {
    /**
     * Id of the last transaction committed to the cube; 0 until one commits.
     */
    @Volatile
    var lastCommittedTransactionId: Long = 0L
}
