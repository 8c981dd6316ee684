package kd.bos.olapServer.memoryMappedFiles.bigProviders

/**
 * The containers of a big list, in order.
 */
abstract class BigCanSetListProvider<T> {
    abstract val containerCount: Int

    abstract fun getContainer(index: Int): T

    /**
     * A provider over the containers as they are now, for a list of containerMaxSize per container.
     */
    abstract fun clone(containerMaxSize: Int): BigCanSetListProvider<T>
}
