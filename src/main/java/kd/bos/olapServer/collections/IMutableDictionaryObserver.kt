package kd.bos.olapServer.collections

/**
 * Told of the changes a dictionary makes.
 */
interface IMutableDictionaryObserver<K, E>
