/*
 * Runs one query on an unpartitioned cube. Each reader takes the cube's data read lock, builds the
 * matching rows with QuerySession and wraps per-field readers of the current row. Its close
 * releases the resources and then the lock.
 */
package kd.bos.olapServer.selects

import kd.bos.olapServer.query.QuerySession
import kd.bos.olapServer.query.models.ModelOptimizer
import kd.bos.olapServer.storages.BasicCubeWorkspace
import kd.bos.olapServer.storages.pools.TaskResourceContainer
import kd.bos.olapServer.tools.Res

/**
 * A query on a cube without partitions: dimensions, measures, then the row index when asked for.
 */
class BasicQuerySession(
	val subWorkspace: BasicCubeWorkspace,
	val query: Query,
	isParallel: Boolean
) : IQuerySession {
	/**
	 * Summed over every reader this session creates.
	 */
	private var _lockTime = 0L

	init {
		// Rewrites the query's own filter, so the reader's QuerySession gets the optimized one.
		query.filter = ModelOptimizer(query.filter).optimize()
	}

	override fun createReader(): IQueryReader {
		val start = System.nanoTime()
		val lock = subWorkspace.dataLock.getReadLock()
		_lockTime += System.nanoTime() - start
		val res = TaskResourceContainer(subWorkspace.resourcePool)
		val session = QuerySession(subWorkspace, query, query.filter)
		val rows = session.build(res)
		val builder = SelectFieldCollectionBuilder(res, subWorkspace.rowCount, rows)
		val fields = query.dimensions.map { builder.buildSelectField(it, session) } +
			query.measures.map { builder.buildSelectField(it) } +
			(if (query.includeRowIndexField) listOf(RowIndexSelectFieldProxy(0, builder.buildRowIndexSelectField())) else emptyList())
		return object : IQueryReader {
			override val selectFields = object : ISelectFieldCollection {
				override val count = fields.size

				override fun get(index: Int) = fields[index]

				// Lookup by name is a linear scan, and the first match wins.
				override fun get(key: String) =
					tryGet(key) ?: throw Res.getRuntimeException(Res.MetadataCollectionException_3, arrayOf(key))

				override fun tryGet(key: String) = fields.firstOrNull { it.name == key }

				override fun iterator() = fields.iterator()
			}

			override fun next() = rows.next()

			override fun close() {
				res.close()
				lock.close()
			}
		}
	}

	/** Time spent waiting for the data lock by the readers created so far. */
	override fun getLockTime(): Long = _lockTime

	/**
	 * Nothing to free here, since each reader holds its own lock and resources.
	 */
	override fun close() {
	}
}
