package kd.bos.olapServer.security

/**
 * A rule held by the workspace's AccessStrategyCollection.
 */
interface IAccessStrategy
