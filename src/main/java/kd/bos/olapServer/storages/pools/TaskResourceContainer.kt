/*
 * Lends pooled bitmaps, dimension key lists and measure value lists to one query task and gives
 * them all back on close. Each getter goes through take, which gets the entry from its pool and
 * records a closure that releases it. close then runs those closures in the order the entries were
 * taken.
 */
package kd.bos.olapServer.storages.pools

import java.io.Closeable

import kd.bos.olapServer.collections.IImmutableList
import kd.bos.olapServer.collections.IImmutableListInt
import kd.bos.olapServer.collections.IQueryBitmap
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.Measure
import kd.bos.olapServer.metadata.Member
import kd.bos.olapServer.query.DimensionMemberKey
import kd.bos.olapServer.storages.CubeResourcePool

/**
 * The pooled resources one query task uses from resourcePool; close gives back what the task
 * took.
 */
class TaskResourceContainer(val resourcePool: CubeResourcePool) : Closeable {
    private val _releases = ArrayList<() -> Unit>()

    private fun <K, E : Any> take(pool: PoolWithVersion<K, *, E>, key: K): E {
        val entry = pool.get(key)
        // There is one release per get, so a key asked for twice is held twice and given back
        // twice.
        _releases.add { pool.release(entry) }
        return entry
    }

    fun getQueryBitmap(dimension: Dimension, member: Member): IQueryBitmap =
        take(resourcePool.queryBitmapPool, DimensionMemberKey(dimension, member)).bitmap

    fun getDimensionKeys(dimension: Dimension): IImmutableListInt = take(resourcePool.dimensionPool, dimension).list

    fun getMeasureValues(measure: Measure): IImmutableList<Any> = take(resourcePool.measurePool, measure).list

    override fun close() {
        _releases.forEach { it() }
        // Clearing after the run means a second close releases nothing again.
        _releases.clear()
    }
}
