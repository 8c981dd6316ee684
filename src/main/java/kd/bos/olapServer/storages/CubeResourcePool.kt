/*
 * Keeps the per-cube caches that queries read from: a lazily built input row list, seven versioned
 * pools, per-dimension mutable fixed number maps and a cache of fixed numbers. Each pool reads the
 * current version from the shared ChangeVersionManager and builds its values through
 * CubeDataStorage; callers take entries with get and hand them back with release. Fixed number
 * lookups use the dimension's mutable map when one exists and otherwise the pooled immutable map,
 * and query bitmap creation depends on that lookup. gc trims the pools and frees the row list once
 * two passes see the same version, while close tears everything down once.
 */
package kd.bos.olapServer.storages

import java.io.Closeable
import java.nio.channels.ClosedChannelException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

import kd.bos.olapServer.collections.IImmutableArrayInt
import kd.bos.olapServer.collections.IImmutableList
import kd.bos.olapServer.collections.IImmutableListHashMapEntry
import kd.bos.olapServer.collections.IImmutableListInt
import kd.bos.olapServer.collections.IQueryBitmap
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.ByteBufferResourcePool
import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.Measure
import kd.bos.olapServer.metadata.Member
import kd.bos.olapServer.query.DimensionMemberKey
import kd.bos.olapServer.query.EmptyQueryBitmap
import kd.bos.olapServer.storages.pools.BucketEntry
import kd.bos.olapServer.storages.pools.DimensionEntry
import kd.bos.olapServer.storages.pools.FixedNumberEntry
import kd.bos.olapServer.storages.pools.HashMapEntry
import kd.bos.olapServer.storages.pools.InvalidDataQueryBitmapEntry
import kd.bos.olapServer.storages.pools.MeasureEntry
import kd.bos.olapServer.storages.pools.PoolWithVersion
import kd.bos.olapServer.storages.pools.QueryBitmapEntry
import kd.bos.olapServer.storages.selectors.SelectorContext

/**
 * Ties every cached structure to one CubeDataStorage and one ChangeVersionManager, and uses its
 * own monitor to guard creation, collection and closing of the input row list.
 */
class CubeResourcePool(
    private val dataStorage: CubeDataStorage,
    internal val changeVersionManager: ChangeVersionManager)
{
    /**
     * Read without the lock by rowCount and by the getter's fast path, so it is volatile to make a
     * list published inside the lock visible to those readers.
     */
    @Volatile
    internal var _inputRowList : InputRowList? = null
    /**
     * Double-checked creation: the closed flag is tested again inside the lock because close may
     * run between the first check and entering the monitor. After close it throws
     * ClosedChannelException instead of building a new list.
     */
    internal val inputRowList : InputRowList
        get(){
            if (_isClosed) throw ClosedChannelException()
            val r = _inputRowList
            if(r != null) return r
            synchronized(this){
                if (_isClosed) throw ClosedChannelException()
                // The new list gets a SelectorContext bound to this pool and is stored through
                // apply before it is returned, so later callers reuse it.
                return _inputRowList ?: dataStorage
                    .createInputRowList(changeVersionManager, SelectorContext(this)).apply {
                        _inputRowList = this
                    }
            }
        }

    /**
     * Starts as version -1 with count 0; a stored count is reused only while the manager's version
     * still equals the stored version.
     */
    private var _cachedRowCountPair = CachedRowCountPair(-1L, 0)

    /**
     * Version and count sit in one immutable object, so replacing the reference updates both
     * together and a reader never pairs one version with another version's count.
     */
    private class CachedRowCountPair(val changeVersion : Long, val rowCount : Int)

    /**
     * With a live row list the count comes from it; otherwise it is taken from the pooled hash map
     * entries. Example: cached (5, 120) and current version 5 gives 120 at once; if the version
     * has moved to 6, the entries are fetched, counted and cached as (6, count).
     */
    val rowCount : Int
        get() {
            val r = _inputRowList
            if (r == null){
                val pair = _cachedRowCountPair
                val changeVersion = pair.changeVersion
                if (changeVersion == changeVersionManager.changeVersion) return pair.rowCount
                val entries = getEntries()
                val dv = changeVersionManager.changeVersion
                val rc = entries.list.count
                // The entry goes back to the pool before the new pair is stored.
                releaseEntries(entries)
                _cachedRowCountPair = CachedRowCountPair(dv, rc)
                return rc
            }
            return r.count
        }

    private val _measurePool = MeasurePool()
    val measurePool : PoolWithVersion<Measure, IImmutableList<Any>, MeasureEntry>
        get() = _measurePool
    /**
     * Measure values come from dataStorage.getOrCreateMeasure and are tagged with the version
     * reported by the manager.
     */
    private inner class MeasurePool : PoolWithVersion<Measure, IImmutableList<Any>, MeasureEntry>() {
        override fun getChangeVersion(): Long = changeVersionManager.changeVersion

        override fun createValue(key: Measure): IImmutableList<Any> = dataStorage.getOrCreateMeasure(key)

        override fun createEntry(
            key: Measure,
            value: IImmutableList<Any>,
            changeVersion: Long
        ): MeasureEntry = MeasureEntry(key, value, changeVersion)
    }

    /**
     * One mutable map per dimension, created on first request; inputRowListGC and close close any
     * that are Closeable and then empty the map.
     */
    private val _mutableFixedNumberMaps = ConcurrentHashMap<Dimension, IMutableFixedNumberMap>()
    fun getMutableFixedNumberMap(dimension: Dimension): IMutableFixedNumberMap {
        return _mutableFixedNumberMaps.getOrPut(dimension) { dataStorage.createMutableFixedNumberMap(dimension) }
    }
    internal fun closeMutableFixedNumberMaps(){
        _mutableFixedNumberMaps.forEach { _, u ->
            if (u !is Closeable) return@forEach
            else u.close()
        }
        // Clearing after closing means a later getMutableFixedNumberMap builds a fresh map rather
        // than returning a closed one.
        _mutableFixedNumberMaps.clear()
    }

    private val _fixedNumberMapPool = FixedNumberMapPool()
    private val fixedNumberMapPool : PoolWithVersion<Dimension, IImmutableFixedNumberMap, FixedNumberEntry>
        get() = _fixedNumberMapPool

    private inner class FixedNumberMapPool
        : PoolWithVersion<Dimension, IImmutableFixedNumberMap, FixedNumberEntry>(){
        override fun getChangeVersion(): Long = this@CubeResourcePool.changeVersion

        override fun createValue(key: Dimension): IImmutableFixedNumberMap {
            return dataStorage.createImmutableFixedNumberMap(key)
        }

        override fun createEntry(
            key: Dimension,
            value: IImmutableFixedNumberMap,
            changeVersion: Long
        ): FixedNumberEntry {
            return FixedNumberEntry(key, value, changeVersion)
        }
    }

    fun tryGetFixedNumber(dimension: Dimension, member: Member): Int {
        return tryGetFixedNumber(DimensionMemberKey(dimension, member))
    }

    /**
     * Only non-negative results are stored, so a member with no fixed number is looked up again on
     * every call.
     */
    private val _fixedNumberMaps = ConcurrentHashMap<DimensionMemberKey, Int>()
    fun tryGetFixedNumber(key: DimensionMemberKey): Int {
        var fixedNumber = _fixedNumberMaps[key]
        if (fixedNumber == null){
            // A plain lookup is used here, not getOrPut, so asking for a fixed number never
            // creates a mutable map.
            val fixedNumberMap = _mutableFixedNumberMaps[key.dimension]
            fixedNumber = if (fixedNumberMap != null) {
                fixedNumberMap.tryGetFixedNumberByPosition(key.member.position)
            } else {
                val fixedNumberMapEntry = fixedNumberMapPool.get(key.dimension)
                // The pooled entry is released in finally so a failing lookup still hands it back.
                try {
                    fixedNumberMapEntry.map.tryGetFixedNumberByPosition(key.member.position)
                } finally {
                    fixedNumberMapPool.release(fixedNumberMapEntry)
                }
            }
            if (fixedNumber >= 0) {
                _fixedNumberMaps[key] = fixedNumber
            }
        }
        return fixedNumber
    }

    private inline val changeVersion : Long
        get() = changeVersionManager.changeVersion

    val queryBitmapPool = QueryBitmapPool()
    inner class QueryBitmapPool : PoolWithVersion<DimensionMemberKey, IQueryBitmap, QueryBitmapEntry>(){
        // nanoTime of the latest get on this pool; gc compares it with the current time to decide
        // whether to skip.
        private var _lastGetObjectTime : Long = 0
        val lastGetObjectTime : Long
            get() = _lastGetObjectTime

        fun get(dimension: Dimension, member: Member): QueryBitmapEntry {
            return get(DimensionMemberKey(dimension, member))
        }
        override fun getChangeVersion(): Long {
            return this@CubeResourcePool.changeVersion
        }

        override fun createValue(key: DimensionMemberKey): IQueryBitmap {
            // A negative fixed number means the member has no fixed number, so an empty bitmap is
            // returned without asking the storage.
            return if (tryGetFixedNumber(key) < 0)
            {
                EmptyQueryBitmap.default
            }
            else {
                val ctx = SelectorContext(this@CubeResourcePool)
                dataStorage.getOrCreateQueryBitmap(key.dimension, key.member, ctx)
            }
        }

        override fun createEntry(key: DimensionMemberKey, value: IQueryBitmap, changeVersion: Long): QueryBitmapEntry {
            return QueryBitmapEntry(key.dimension, key.member, value, changeVersion)
        }

        // Stamps the request time before delegating; the dimension-and-member overload also goes
        // through here.
        override fun get(key: DimensionMemberKey): QueryBitmapEntry {
            _lastGetObjectTime = System.nanoTime()
            return super.get(key)
        }
    }

    /**
     * Keyed by an Int that is passed unchanged to getOrCreateInvalidDataQueryBitmap.
     */
    val invalidDataQueryBitmapPool = InvalidDataBitmapPool()
    inner class InvalidDataBitmapPool
        : PoolWithVersion<Int, IQueryBitmap, InvalidDataQueryBitmapEntry>(){
        override fun createValue(key: Int): IQueryBitmap {
            val ctx = SelectorContext(this@CubeResourcePool)
            return dataStorage.getOrCreateInvalidDataQueryBitmap(key, ctx)
        }

        override fun createEntry(
            key: Int,
            value: IQueryBitmap,
            changeVersion: Long
        ): InvalidDataQueryBitmapEntry {
            return InvalidDataQueryBitmapEntry(key, value, changeVersion)
        }

        override fun getChangeVersion(): Long {
            return this@CubeResourcePool.changeVersion
        }
    }

    private val _dimensionPool = DimensionPool()
    val dimensionPool : PoolWithVersion<Dimension, IImmutableListInt, DimensionEntry>
        get() = _dimensionPool
    private inner class DimensionPool : PoolWithVersion<Dimension, IImmutableListInt, DimensionEntry>() {
        override fun getChangeVersion(): Long {
            return this@CubeResourcePool.changeVersion
        }

        override fun createValue(key: Dimension): IImmutableListInt {
            return dataStorage.getOrCreateDimensionKey(key)
        }

        override fun createEntry(
            key: Dimension,
            value: IImmutableListInt,
            changeVersion: Long
        ): DimensionEntry {
            return DimensionEntry(key, value, changeVersion)
        }
    }

    private val _bucketsPool = BucketPool()
    val bucketsPool : PoolWithVersion<Cube, IImmutableArrayInt, BucketEntry>
        get() = _bucketsPool

    /**
     * The cube key only identifies the entry; the buckets themselves come from
     * dataStorage.getOrCreateBuckets, which takes no key.
     */
    private inner class BucketPool : PoolWithVersion<Cube, IImmutableArrayInt, BucketEntry>(){
        override fun getChangeVersion(): Long {
            return this@CubeResourcePool.changeVersion
        }

        override fun createValue(key: Cube): IImmutableArrayInt {
            return dataStorage.getOrCreateBuckets()
        }

        override fun createEntry(
            key: Cube,
            value: IImmutableArrayInt,
            changeVersion: Long
        ): BucketEntry {
            return BucketEntry(key, value, changeVersion)
        }
    }

    private val _entriesPool = EntryPool()
    val entriesPool : PoolWithVersion<Cube, IImmutableListHashMapEntry, HashMapEntry>
        get() = _entriesPool

    /**
     * Entries are always keyed by the storage's own cube, so rowCount shares one pooled entry.
     */
    private fun getEntries(): HashMapEntry {
        return _entriesPool.get(this.dataStorage.cube)
    }

    private fun releaseEntries(entry: HashMapEntry) {
        _entriesPool.release(entry)
    }

    private inner class EntryPool : PoolWithVersion<Cube, IImmutableListHashMapEntry, HashMapEntry>(){
        override fun getChangeVersion(): Long = this@CubeResourcePool.changeVersion

        override fun createValue(key: Cube): IImmutableListHashMapEntry {
            return dataStorage.getOrCreateEntries()
        }

        override fun createEntry(
            key: Cube,
            value: IImmutableListHashMapEntry,
            changeVersion: Long
        ): HashMapEntry {
            return HashMapEntry(key, value, changeVersion)
        }
    }

    /**
     * Counts consecutive gc calls skipped because query bitmaps were in recent use.
     */
    private var skipGCCount = 0
    private val _garbageCollecting = AtomicBoolean()
    fun gc(metadataLock : ICubeMetadataLock, dataLock: ICubeDataLock){
        if (_isClosed) return
        // skip while query bitmaps were requested within the last 10 seconds (nanoseconds)
        if (System.nanoTime() - queryBitmapPool.lastGetObjectTime < 10_000_000_000L)
        {
            // Post-increment makes this return while the counter is below maxSkipCount: with a
            // limit of 3, calls see 0, 1 and 2 and return, and the fourth call proceeds.
            if (skipGCCount++ < ByteBufferResourcePool.maxSkipCount) return
        }
        // Reset so the next period of bitmap activity again gets the full number of skips.
        skipGCCount = 0
        queryBitmapPool.gc()
        invalidDataQueryBitmapPool.gc()
        measurePool.gc()
        dimensionPool.gc()
        bucketsPool.gc()
        _entriesPool.gc()
        fixedNumberMapPool.gc()
        // Only one caller at a time may run inputRowListGC; the pool gc calls above are not
        // guarded by this flag.
        if (!_garbageCollecting.compareAndSet(false, true)) return
        try {
            inputRowListGC(metadataLock, dataLock)
        }
        finally {
            _garbageCollecting.set(false)
        }
    }

    /**
     * Version seen by the last inputRowListGC pass; -1 means no pass has been recorded since the
     * list was last released.
     */
    @Volatile
    internal var _lastGcChangeVersion = -1L
    /**
     * Two-pass release: a pass that sees a new version only records it, and a later pass that sees
     * the same version frees the list. Example: the first gc at version 7 records 7 and returns;
     * the next gc, still at 7, takes the locks and releases.
     */
    private fun inputRowListGC(metadataLock: ICubeMetadataLock, dataLock: ICubeDataLock) {
        if (_inputRowList == null) return
        val dv = changeVersionManager.changeVersion
        if (_lastGcChangeVersion != dv){
            _lastGcChangeVersion = dv
            return
        }
        // Takes the metadata read lock, then the data read lock, then this object's monitor, the
        // same monitor that guards the inputRowList getter and close.
        metadataLock.enterRead {
            dataLock.getReadLock().use { lock ->
                synchronized(this){
                    if (_isClosed) return@enterRead
                    val rowList = _inputRowList
                    val lockedVersion = changeVersionManager.changeVersion
                    // The version is read again under the locks because it may have changed after
                    // the unlocked check; a change restarts the two-pass wait.
                    if (_lastGcChangeVersion != lockedVersion || rowList == null) {
                        _lastGcChangeVersion = lockedVersion
                        return@enterRead
                    }
                    _inputRowList = null
                    // Reset to -1 so that once a new list is built, the next pass only records the
                    // version instead of freeing the list at once.
                    _lastGcChangeVersion = -1L
                    rowList.close()
                    closeMutableFixedNumberMaps()
                }
            }
        }
    }

    @Volatile
    internal var _isClosed = false
    /**
     * The flag is tested twice around the lock so only one caller closes resources, and it is set
     * before anything is closed so the inputRowList getter throws and gc returns early from then
     * on.
     */
    fun close(){
        if (_isClosed) return
        synchronized(this){
            if (_isClosed) return
            _isClosed = true
            _inputRowList?.close()
            _inputRowList = null
            closeMutableFixedNumberMaps()
            // All seven pools are emptied with removeAll.
            queryBitmapPool.removeAll()
            invalidDataQueryBitmapPool.removeAll()
            measurePool.removeAll()
            dimensionPool.removeAll()
            bucketsPool.removeAll()
            _entriesPool.removeAll()
            fixedNumberMapPool.removeAll()
        }
    }
}
