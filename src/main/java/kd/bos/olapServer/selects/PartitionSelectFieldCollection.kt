/*
 * Gives a partitioned query one stable set of proxy select fields, looked up by name or position,
 * while the fields underneath change per partition. The constructor builds proxies over empty
 * placeholder fields in dimension, measure and then row-index order. updateProxyField must run for
 * a partition before values are read, since it replaces the real field of every proxy. Dimensions
 * past the partition cube's dimension count become fixed fields at the partition's fixed member.
 */
package kd.bos.olapServer.selects

import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.query.QuerySession
import kd.bos.olapServer.storages.PartitionCubeWorkspace
import kd.bos.olapServer.tools.Res

class PartitionSelectFieldCollection constructor(query:Query) :ISelectFieldCollection{

	/// 按名称索引的代理字段
	private val _proxyFieldMap = HashMap<String, SelectFieldProxy<*>>();

	/// 代理字段列表,依次为维度、度量、行号字段
	private val _proxyFieldList:Array<SelectFieldProxy<*>>

	init {
		// For example, two dimensions, one measure and a requested row index give a capacity of 4.
		val arraySize = query.dimensions.size + query.measures.size + if (query.includeRowIndexField) 1 else 0
		val bufList = ArrayList<SelectFieldProxy<*>>(arraySize)
		/// 添加查询维度
		for (dim in query.dimensions) {
			val realDimField = DimensionSelectFieldProxy(EmptyDimensionSelectField(dim))
			bufList.add(realDimField)
			_proxyFieldMap[dim.name] = realDimField
		}

		/// 添加度量
		for (measure in query.measures) {
			val realMeasureField = MeasureSelectFieldProxy(measure, EmptyMeasureSelectField(measure.name))
			bufList.add(realMeasureField)
			_proxyFieldMap[measure.name] = realMeasureField
		}

		/// 添加行号字段
		if (query.includeRowIndexField) {
			// The partition position starts at -1 until updateProxyField sets the real one.
			val rowIndexSelectField = RowIndexSelectFieldProxy(-1, RowIndexSelectField.getEmptyRowIndexSelectField())
			bufList.add(rowIndexSelectField)
			_proxyFieldMap[rowIndexSelectField.name] = rowIndexSelectField
		}

		_proxyFieldList = bufList.toTypedArray()
	}

	/**
	 * An unknown name raises a runtime exception here, while tryGet returns null instead.
	 */
	override fun get(key:String): ISelectField {
		val field = _proxyFieldMap.get(key)
		if (field == null){
			throw Res.getRuntimeException(Res.MetadataCollectionException_3, arrayOf(key))
		}
		return field
	}
	/**
	 * An index outside 0 until count throws from the array access.
	 */
	override fun get(index: Int): ISelectField {
		return _proxyFieldList.get(index)
	}

	override fun tryGet(key:String): ISelectField? {
		return _proxyFieldMap.get(key)
	}

	override val count:Int
		get() = _proxyFieldList.size


	override fun iterator(): Iterator<ISelectField> {
		return _proxyFieldList.iterator()
	}

	/// <summary>
	/// 切换到查询分区,修改所有字段的真实字段.
	/// </summary>
	fun updateProxyField( subWorkspace:PartitionCubeWorkspace, fieldBuilder:SelectFieldCollectionBuilder, querySession:QuerySession) {

			val cube  = subWorkspace.metadata

			val subDimensionCount = cube.dimensions.count
			for (proxyField in _proxyFieldList) {
				if (proxyField is DimensionSelectFieldProxy) {

					val dim = proxyField.dimension
					// A dimension is fixed when its position is at or past the partition's
					// dimension count. For example, with 3 partition dimensions, position 3 takes
					// the partition item's fixed member position, while position 2 gets a field
					// built by the builder from the session.
					proxyField.realField = if(dim.isFixedMember(subDimensionCount))
						FixedDimensionSelectField(dim,subWorkspace.partitionItem.getFixedMember(dim).position)
					else{
						fieldBuilder.buildSelectField(dim,querySession)
					}

				}else if (proxyField is MeasureSelectFieldProxy) {
					// The measure is looked up by the proxy's name among the partition cube's
					// measures.
					proxyField.realField = fieldBuilder.buildSelectField(cube.measures.get(proxyField.name))
				} else if(proxyField is RowIndexSelectFieldProxy){
					// The partition position is stored so that current can combine it with the new
					// real field's row index.
					proxyField.partitionPosition = subWorkspace.partitionItem.position;
					proxyField.realField = fieldBuilder.buildRowIndexSelectField();
				}else{
					throw NotSupportedException();
				}
			}
	}

	// 维度位置超出分区的维度数时,该维度在分区内取值固定
	private fun Dimension.isFixedMember( subDimensionCount:Int):Boolean{
		return this.position >= subDimensionCount
	}
}
