package kd.bos.olapServer.transactions

/**
 * The state of a transaction as the redo log records it.
 */
enum class TransactionStatus {
    Active,
    Committed
}
