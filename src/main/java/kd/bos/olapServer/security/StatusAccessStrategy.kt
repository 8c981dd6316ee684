package kd.bos.olapServer.security

import kd.bos.olapServer.replication.ReplicationStatus

/**
 * The access rule for the current replication status; ReplicationManager swaps it on each change.
 */
class StatusAccessStrategy(val status: ReplicationStatus) : IAccessStrategy
