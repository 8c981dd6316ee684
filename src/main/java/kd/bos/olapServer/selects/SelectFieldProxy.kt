package kd.bos.olapServer.selects

/**
 * Stands for a field across partitions; the real field is swapped on each partition switch.
 */
abstract class SelectFieldProxy<T : ISelectField>(var realField: T) : ISelectField {
	override val name: String = realField.name
}
