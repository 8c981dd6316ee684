/*
 * Builds, for each non-empty sub-workspace of a cube workspace, a bitmap marking rows whose
 * dimension keys fail the cube's valid-data filter. build walks the sub-workspaces: a basic
 * workspace is handled on the calling thread, and each partition workspace is submitted to a
 * cached thread pool. Both paths query every dimension plus the row index field and use
 * createSource to turn each row into a key and row-index entry. They set the bitmap bit at that
 * row index when the filter rejects the key. When the filter is the always-true instance, the
 * bitmap is deleted instead of built.
 */
package kd.bos.olapServer.metadata

import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit

import kd.bos.olapServer.collections.IReferenceIterator
import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.computingEngine.AlwaysTrueDimensionKeysFilter
import kd.bos.olapServer.computingEngine.IDimensionKeysFilter
import kd.bos.olapServer.computingEngine.KeyValueEntry
import kd.bos.olapServer.computingEngine.batchTasks.ReferenceMapIterator2
import kd.bos.olapServer.computingEngine.batchTasks.RowKeyReader
import kd.bos.olapServer.computingEngine.batchTasks.SimpleRowKey
import kd.bos.olapServer.query.IRowIndexIterator
import kd.bos.olapServer.query.QueryBuilder
import kd.bos.olapServer.query.QuerySession
import kd.bos.olapServer.selects.BasicQuerySession
import kd.bos.olapServer.selects.IDimensionSelectField
import kd.bos.olapServer.selects.IQueryReader
import kd.bos.olapServer.selects.IRowIndexSelectField
import kd.bos.olapServer.selects.ISelectFieldCollection
import kd.bos.olapServer.selects.PartitionSelectFieldCollection
import kd.bos.olapServer.selects.Query
import kd.bos.olapServer.selects.SelectFieldCollectionBuilder
import kd.bos.olapServer.storages.BasicCubeWorkspace
import kd.bos.olapServer.storages.CubeWorkspace
import kd.bos.olapServer.storages.PartitionCubeWorkspace
import kd.bos.olapServer.storages.RowIndexUtil
import kd.bos.olapServer.storages.UnMarkDimensionKeys
import kd.bos.olapServer.storages.pools.TaskResourceContainer

class InvalidDataMinBitmapBuilder(private val cubeWorkspace: CubeWorkspace) {
    fun build() {
        val cube = cubeWorkspace.metadata
        val validFilter = cube.validDataRules.validFilter
        val partitionCubes = cubeWorkspace.subWorkspaces
        // Counts non-empty sub-workspaces seen so far, since empty ones skip the increment; a
        // basic workspace is accepted only while this is 0, so it must precede every other
        // non-empty sub-workspace.
        var index = 0
        var exception:Exception? = null
        val futures = ArrayList<Future<*>>()
        val pool = Executors.newCachedThreadPool()
        while (partitionCubes.hasNext()) {
            val subWorkspace = partitionCubes.next()
            if (subWorkspace.rowCount == 0) {
                continue
            }
            when (subWorkspace) {
                is BasicCubeWorkspace -> {
                    if (index >= 1) {
                        throw java.lang.IllegalArgumentException("error,basicCubeWorkspace must only one.")
                    }
                    setBasicBitmap(subWorkspace, validFilter)
                }
                is PartitionCubeWorkspace -> {
                    // The task catches its own exceptions, so its future completes normally and
                    // only the first exception is kept. The lock is the enclosing builder
                    // instance, because this inside the lambda refers to it.
                    val future = pool.submit<Unit> {
                        try {
                            setBitmap(subWorkspace, cube, validFilter)
                        } catch (ex:Exception){
                            synchronized(this) {
                                if (exception == null) {
                                    exception = ex
                                }
                            }
                        }
                    }
                    futures.add(future)
                }
                else -> {
                    throw NotSupportedException("not support,unknown cubeWorkspace.")
                }
            }
            ++index
        }
        // Blocks until every partition task finishes; an Error, which the task does not catch,
        // surfaces here as an ExecutionException.
        futures.forEach{it.get()}
        pool.shutdown()
        pool.awaitTermination(60, TimeUnit.SECONDS)
        // Rethrown only after all partitions are done, so one failing partition does not stop the
        // others from writing their bitmaps.
        if (exception != null){
            throw exception!!
        }
    }

    private fun setBasicBitmap(subWorkspace: BasicCubeWorkspace, validFilter: IDimensionKeysFilter) {

        // Identity check: with the always-true filter no row can be invalid, so any stored bitmap
        // is removed rather than rebuilt empty.
        if (validFilter === AlwaysTrueDimensionKeysFilter.INSTANCE) {
            subWorkspace.dataStorage.deleteInvalidDataMinBitmap()
            return
        }
        val subCube = subWorkspace.metadata
        subWorkspace.dataStorage.recreateInvalidDataMinBitmap().use { bitmap ->
            createBasicQuerySession(subWorkspace, subCube).use { querySession ->
                querySession.createReader().use { reader ->
                    val rowItr = createSource(reader, subCube)
                    while (rowItr.next()) {
                        val current = rowItr.current
                        val key = current.key
                        val index = current.value
                        // RowIndexUtil splits the row index value into a partition position and a
                        // row index within that partition; a basic workspace must only produce
                        // position 0.
                        val position = RowIndexUtil.getPartitionPosition(index)
                        require(position == 0) {
                            "error,basicCubeWorkspace position must be zero."
                        }
                        val rowIndex = RowIndexUtil.getPartitionRowIndex(index)
                        // rows failing the valid-data filter are marked as invalid
                        if (!validFilter.match(key)) {
                            bitmap.set(rowIndex)
                        }
                    }
                }
            }
            // Flushes the bitmap once all bits are set, before use closes it.
            bitmap.force()
        }
    }

    private fun createBasicQuerySession(subWorkspace: BasicCubeWorkspace, subCube:Cube): BasicQuerySession {
        val queryBuilder = QueryBuilder(subCube)
        subCube.dimensions.forEach { queryBuilder.addSelectField(it.name) }
        val query = queryBuilder.query
        // Adds the __rowIndex__ field that createSource looks up by name and expects after all
        // dimension fields.
        query.includeRowIndexField = true
        return BasicQuerySession(subWorkspace, query, false)
    }

    /**
     * Adapts a partition QuerySession to IQueryReader; all iterator and field resources are
     * registered in res and released together by close.
     */
    private inner class RowIndexQueryReader(querySession: QuerySession, subWorkspace: PartitionCubeWorkspace)
        : IQueryReader {
        private val _currentQueryIterator: IRowIndexIterator
        private val _selectFields:PartitionSelectFieldCollection
        val res = TaskResourceContainer(subWorkspace.resourcePool)
        init {
            // The iterator must exist before the fields builder is created, because the builder
            // takes it as an argument.
            _currentQueryIterator = querySession.build(res)
            _selectFields = PartitionSelectFieldCollection(querySession.query)
            val fieldsBuilder = SelectFieldCollectionBuilder(res, subWorkspace.rowCount, _currentQueryIterator)
            _selectFields.updateProxyField(subWorkspace, fieldsBuilder, querySession)
        }

        override val selectFields: ISelectFieldCollection
            get() = _selectFields

        override fun next(): Boolean {
            return _currentQueryIterator.next()
        }

        override fun close() {
            res.close()
        }
    }


    private fun setBitmap(subWorkspace: PartitionCubeWorkspace, cube: Cube, validFilter: IDimensionKeysFilter) {
        if (validFilter === AlwaysTrueDimensionKeysFilter.INSTANCE) {
            subWorkspace.dataStorage.deleteInvalidDataMinBitmap()
            return
        }
        subWorkspace.dataStorage.recreateInvalidDataMinBitmap().use { bitmap ->
            val subCube = subWorkspace.metadata
            val queryBuilder = QueryBuilder(subCube)
            subCube.dimensions.forEach { queryBuilder.addSelectField(it.name) }
            val query: Query = queryBuilder.query
            query.includeRowIndexField = true
            val querySession = QuerySession(subWorkspace, query, null)
            RowIndexQueryReader(querySession, subWorkspace).use { rowReader ->
                val resultItr = createSource(rowReader, subCube)
                while (resultItr.next()) {
                    val current = resultItr.current
                    val key = current.key
                    val index = current.value
                    val rowIndex = RowIndexUtil.getPartitionRowIndex(index)
                    // The key is wrapped with the whole cube and this partition's item, so the
                    // cube-level filter is matched against that wrapped key.
                    val unMarkKey = UnMarkDimensionKeys(cube, subWorkspace.partitionItem, key)
                    if (!validFilter.match(unMarkKey)) {
                        bitmap.set(rowIndex)
                    }
                }
            }
            bitmap.force()
        }
    }


    /**
     * Every row reuses the same int array, SimpleRowKey and KeyValueEntry, so a caller must read
     * an entry before advancing. For example, a cube with 3 dimensions gives 4 select fields, and
     * the first 3 become dimension fields.
     */
    private fun createSource(queryReader: IQueryReader, cube: Cube): IReferenceIterator<KeyValueEntry<SimpleRowKey, Long>> {
        val selectFields = queryReader.selectFields
        // the last select field is the row index field
        val fields = Array(selectFields.count - 1) { selectFields.get(it) as IDimensionSelectField }
        val reader = RowKeyReader(cube, fields)
        val rowIndexField = queryReader.selectFields["__rowIndex__"] as IRowIndexSelectField
        // Sized by the cube's dimension count; RowKeyReader.fill overwrites it for each row.
        val array = IntArray(cube.dimensions.count)
        val key = SimpleRowKey(cube, array)
        val keyEntry = KeyValueEntry(key, rowIndexField.current)
        return ReferenceMapIterator2(queryReader) { _: IQueryReader ->
            reader.fill(array)
            // The entry's value is refreshed from the row index field after each advance; the
            // value set at construction is only a placeholder read before the first row.
            keyEntry.setValue(rowIndexField.current)
            keyEntry
        }
    }

}
