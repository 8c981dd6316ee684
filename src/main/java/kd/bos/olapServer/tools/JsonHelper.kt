package kd.bos.olapServer.tools

import com.fasterxml.jackson.databind.ObjectMapper

/**
 * The shared Jackson mapper that reads and writes cube.json. An ObjectMapper is thread-safe once
 * configured.
 */
object JsonHelper {
  val mapper: ObjectMapper = ObjectMapper()
}
