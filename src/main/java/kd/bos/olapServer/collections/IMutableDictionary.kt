/*
 * Dictionary that adds addOrUpdate. The shorter overloads pass null for the strategy and the
 * observer, and all call the four-argument form, which returns an Int.
 */
package kd.bos.olapServer.collections

interface IMutableDictionary<K, E> : IImmutableDictionaryEx<K, E> {

    fun addOrUpdate(key: K, value: E) = addOrUpdate(key, value, null, null)

    fun addOrUpdate(key: K, value: E, strategy: IAddOrUpdateStrategy<E>) =
        addOrUpdate(key, value, strategy, null)

    fun addOrUpdate(
        key:K,
        value:E,
        strategy:IAddOrUpdateStrategy<E>?,
        dataObserver: IMutableDictionaryObserver<K, E>?
    ): Int

}
