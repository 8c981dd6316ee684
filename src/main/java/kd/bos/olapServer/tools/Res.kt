/*
 * Holds the server's message templates as constants and builds exceptions from them. Every
 * get*Exception method passes its arguments through format, which fills the %s slots with
 * String.format. A template's slot count must therefore match the arguments it is given.
 */
package kd.bos.olapServer.tools

import kd.bos.olapServer.common.NotSupportedException

/**
 * Messages of the server and the exceptions that carry them. Each key is the message text; %s
 * marks where its arguments go, in order.
 */
object Res {
  const val commonException_1 = "The backup content could not be decoded."
  const val CommonException_2 = "Size %s is out of range 0..%s."
  const val CommonException_6 = "No member holds row %s."
  const val MappedFileException_1 = "File %s is read-only: cannot map %s bytes, the file holds %s."
  const val MeasureValuesListException_1 = "Measure %s added the row at %s, the other measures at %s."
  const val MetadataCollectionException_3 = "Item %s does not exist."
  const val MetadataXFileDatabaseException_1 = "The server version %s is older than the metadata version %s; upgrade the server."
  const val MinDimensionKeysListException_1 = "Member index %s is out of range."
  const val MinDimensionKeysListException_2 = "%s pending rows: a block holds fewer than 64."
  const val MinDimensionKeysListException_3 = "Index %s is out of range, count is %s."
  const val OlapWorkspaceException_1 = "Cube %s does not exist."
  const val OlapWorkspaceException_2 = "Recovery needs an OLAP workspace with no cubes."
  const val OlapWorkspaceException_3 = "Low disk space: %s GB free."
  const val Position2NumberMapException_1 = "Member %s is numbered twice."
  const val position2NumberMapException_1 = "Member %s is numbered twice."
  const val ReplicationManagerException_1 = "Replaying the redo log failed."
  const val ReplicationManagerException_2 = "Master and slave replication cannot both be enabled."
  const val ReplicationManagerException_3 = "Cannot back up while the replication status is %s."
  const val ReplicationManagerException_4 = "Cannot recover while the replication status is %s."
  const val ValuePairException_1 = "Value type %s is not supported: %s."
  const val felObjectBindingException_1 = "%s is a member name and cannot be assigned."
  const val inputRowListException_2 = "Too many rows: at most %s can be added."
  const val multiDimensionAggUnitException_1 = "Only PLUS and SUBTRACT factors can be added."
  const val multiDimensionAggUnitException_2 = "The aggregation unit has no factors."
  const val scriptBuiltinException_1 = "Wrong arguments; usage: %s."
  const val scriptBuiltException_2 = "Too many arguments for function %s."
  const val scriptBuiltException_3 = "Function %s: argument %s must be of type %s."

  /**
   * Puts args into message. A single array argument gives its items as the arguments.
   */
  fun format(message: String, vararg args: Any?): String {
    // format(CommonException_2, arrayOf(70, 64)) sees one array argument and uses its two items,
    // giving "Size 70 is out of range 0..64."; a plain call format(CommonException_2, 70, 64)
    // gives the same. An IntArray is not an Array<*>, so it stays a single argument.
    val items = if (args.size == 1 && args[0] is Array<*>) args[0] as Array<*> else args
    // With no arguments the template comes back as it stands, so CommonException_6 keeps its
    // literal %s rather than String.format failing on a missing argument.
    return if (items.isEmpty()) message else String.format(message, *items)
  }

  /**
   * Spreading args again hands a lone array argument to format as args[0], so the array unwrapping
   * still applies.
   */
  fun getRuntimeException(message: String, vararg args: Any?): RuntimeException =
    RuntimeException(format(message, *args))

  fun getNullPointerException(message: String, vararg args: Any?): NullPointerException =
    NullPointerException(format(message, *args))

  fun getIndexOutOfBoundsException(message: String, vararg args: Any?): IndexOutOfBoundsException =
    IndexOutOfBoundsException(format(message, *args))

  fun getNotSupportedException(message: String, vararg args: Any?): NotSupportedException =
    NotSupportedException(format(message, *args))
}
