/*
 * Adds the output member array that the deprecated V1 queries read from a dimension field.
 */
package kd.bos.olapServer.selects

import kd.bos.olapServer.metadata.Member

@Deprecated(message = "V1版本查询需要,待删除")
interface IDimensionSelectFieldV1 :IDimensionSelectField{

	/// 维度的输出成员
	@Deprecated(message = "V1版本查询需要,待删除")
	val outMembers: Array<Member>
}
