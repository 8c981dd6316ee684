/*
 * Writes the current value of one measure field to a Jackson JSON generator, choosing the JSON
 * token by the value's runtime type. Decimal6f values are first rendered to text through
 * DecimalTools, then written as a number.
 */
package kd.bos.olapServer.selects

import com.fasterxml.jackson.core.JsonGenerator

import java.math.BigDecimal

import kd.bos.olapServer.tools.DecimalTools
import kd.bos.olapServer.tools.Res

import org.decimal4j.immutable.Decimal6f

class MeasureFieldWriter constructor(
	private val Field: IMeasureSelectField,
	private val jsonGen: JsonGenerator
)
	:ISelectFieldWriter {

	override val field:IMeasureSelectField get() = Field

	private val sb:StringBuilder = StringBuilder();


	override fun write(){
		val v = field.current
		// Each supported type maps to its own generator call, and null writes JSON null. Any other
		// type raises a runtime exception that carries its class and the value.
		when{
			v is Decimal6f->{
				jsonGen.writeNumber(appendDecimal(v))
			}
			v is String ->{ jsonGen.writeString(v) }
			v is BigDecimal ->{ jsonGen.writeNumber(v) }
			v is Int -> { jsonGen.writeNumber(v) }
			v is Long -> { jsonGen.writeNumber(v) }
			v is Float -> { jsonGen.writeNumber(v) }
			v is Double -> { jsonGen.writeNumber(v) }
			v is Boolean -> { jsonGen.writeBoolean(v) }
			v==null -> { jsonGen.writeNull() }
			else -> throw Res.getRuntimeException(Res.ValuePairException_1, arrayOf(v::class.java,v))
		}
	}

	private fun appendDecimal( v:Decimal6f ):String{
		// The builder is shared across calls, so it is cleared before each decimal is appended.
		sb.setLength(0)
		with(DecimalTools) { v.toString(sb) }
		return sb.toString()
	}


}
