/*
 * A read-only big list of nullable values whose storage comes from a BigCanSetListProvider, split
 * into containers of at most containerMaxSize. Because it implements ICloneable, callers can take
 * an independent copy built on a cloned provider.
 */
package kd.bos.olapServer.memoryMappedFiles.dynamicData

import kd.bos.olapServer.collections.ICloneable
import kd.bos.olapServer.collections.IImmutableList
import kd.bos.olapServer.collections.ImmutableBigList
import kd.bos.olapServer.memoryMappedFiles.bigProviders.BigCanSetListProvider

class ImmutableBigListAny(provider: BigCanSetListProvider<IImmutableList<Any>>, containerMaxSize: Int) :
    ImmutableBigList<Any?, IImmutableList<Any>>(provider, containerMaxSize), ICloneable<ImmutableBigListAny> {
    /**
     * The copy uses a clone of the provider with the same containerMaxSize.
     */
    override fun clone(): ImmutableBigListAny {
        return ImmutableBigListAny( provider.clone(containerMaxSize), containerMaxSize);
    }
}
