/*
 * Writes a decimal's string form without trailing fractional zeros, dropping the dot as well when
 * nothing is left after it.
 */
package kd.bos.olapServer.tools

import org.decimal4j.api.Decimal

object DecimalTools {
  fun Decimal<*>.toString(appendable: Appendable) {
    val str = this.toString()
    val len = str.length
    // For example, "12.500" appends "12.5" and "3.000" appends "3"; "100" and strings with no
    // nonzero character are appended unchanged.
    for (i in len - 1 downTo 0) {
      if (str[i] != '0') {
        var dotIndex = i
        while (dotIndex >= 0 && str[dotIndex] != '.') dotIndex--
        if (dotIndex > 0) {
          val lastIndex = i
          if (dotIndex == i) appendable.append(str, 0, lastIndex)
          else appendable.append(str, 0, lastIndex + 1)
        } else appendable.append(str)
        return
      }
    }
    appendable.append(str)
  }
}
