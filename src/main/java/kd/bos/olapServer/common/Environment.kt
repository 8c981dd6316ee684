package kd.bos.olapServer.common

/** Processors available to the JVM, read once at start. */
val availableProcessors: Int = Runtime.getRuntime().availableProcessors()

/**
 * Whether members of storage type DynamicCalc are computed on read instead of aggregated.
 */
val dynamicCalcEnabled: Boolean = true
