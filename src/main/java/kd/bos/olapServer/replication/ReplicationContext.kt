package kd.bos.olapServer.replication

/**
 * What the server hands to replication at start; kept for master/slave switches.
 */
class ReplicationContext
