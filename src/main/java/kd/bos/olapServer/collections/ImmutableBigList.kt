/*
 * Splits a flat index into container index / containerMaxSize and offset index % containerMaxSize:
 * with 1000 items per container, index 2500 is item 500 of container 2. count treats every
 * container but the last as full, so 3 containers with 20 items in the last give 2020.
 */
package kd.bos.olapServer.collections

import kd.bos.olapServer.memoryMappedFiles.bigProviders.BigCanSetListProvider

/**
 * One list over the containers of provider, containerMaxSize items each.
 */
open class ImmutableBigList<T, TContainer : IImmutableList<T>>(
    protected val provider: BigCanSetListProvider<TContainer>,
    protected val containerMaxSize: Int
) : IImmutableList<T> {

    override fun get(index: Int): T {
        return provider.getContainer(index / containerMaxSize)[index % containerMaxSize]
    }

    override val count: Int
        get() {
            val containerCount = provider.containerCount
            return if (containerCount == 0) 0 else (containerCount - 1) * containerMaxSize + provider.getContainer(containerCount - 1).count
        }
}
