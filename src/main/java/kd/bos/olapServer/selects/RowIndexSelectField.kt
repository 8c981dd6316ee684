package kd.bos.olapServer.selects

/**
 * The row index inside the partition being read; RowIndexSelectFieldProxy adds the partition.
 */
abstract class RowIndexSelectField : ISelectField {
	abstract val current: Int

	override val name: String
		get() = "__rowIndex__"

	override val currentValue: Any?
		get() = current

	companion object {
		private val empty = object : RowIndexSelectField() {
			override val current: Int
				get() = -1
		}

		/** Placeholder before any partition is read: no row (-1). */
		fun getEmptyRowIndexSelectField(): RowIndexSelectField = empty
	}
}
