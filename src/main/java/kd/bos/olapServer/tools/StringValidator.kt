package kd.bos.olapServer.tools

/**
 * Checks metadata names.
 */
object StringValidator {
  /** Throws IllegalArgumentException when the name is empty or blank. */
  fun validate(name: String) {
    require(name.isNotBlank()) { "The name must not be empty." }
  }
}
