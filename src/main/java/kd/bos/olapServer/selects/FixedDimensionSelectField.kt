/*
 * Selects a dimension whose value stays fixed at one given member position. It reports that
 * position as current, and it outputs every member of the dimension.
 */
package kd.bos.olapServer.selects

import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.Member

/*
*    固定维度,当前值固定为给定的成员位置
* */

class FixedDimensionSelectField constructor(
	override val dimension: Dimension,
	override val current: Int
)
	:IDimensionSelectField,IDimensionSelectFieldV1 {

	override val name: String
		get() = dimension.name

	override val outMembers: Array<Member>
		get() {
			val len:Int = dimension.members.count
			return Array(len,{i->
				dimension.members.get(i)
			})
		}
}
