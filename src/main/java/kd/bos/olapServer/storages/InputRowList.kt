/*
 * Keeps the cube's input rows as a dictionary from dimension keys to measure values, with keys in
 * an index map and values in a parallel list that shares row indexes. Writes set a dirty flag, and
 * force flushes only when dirty and then advances the change version. New keys are refused once
 * the row count reaches MAX_COUNT.
 */
package kd.bos.olapServer.storages

import java.util.AbstractMap

import kd.bos.olapServer.collections.IAddOrUpdateStrategy
import kd.bos.olapServer.collections.IMutableCanSetList
import kd.bos.olapServer.collections.IMutableDictionaryObserver
import kd.bos.olapServer.collections.IMutableIndexMap
import kd.bos.olapServer.collections.MutableDictionary
import kd.bos.olapServer.common.undefined
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.dataEntities.IInputRow
import kd.bos.olapServer.dataEntities.IMeasureValues
import kd.bos.olapServer.dataEntities.verify
import kd.bos.olapServer.tools.Res

internal class InputRowList(
    keysIndexMap: IMutableIndexMap<IDimensionKeys>,
    valuesList: IMutableCanSetList<IMeasureValues>,
    versionManager: ChangeVersionManager
) :
    MutableDictionary<IMutableIndexMap<IDimensionKeys>, IMutableCanSetList<IMeasureValues>, IDimensionKeys, IMeasureValues>(
        keysIndexMap, valuesList) {

    private companion object {
        @Deprecated("最大行数")
        private const val MAX_COUNT = 800000000

    }

    private val versionManager: ChangeVersionManager = versionManager

    private var _dirty: Boolean = false


    /**
     * One reusable key view returned by update; each call repoints its index, so a caller must
     * read it before the next update.
     */
    private val _cachedBoxedKey: BoxedDimensionKeys = BoxedDimensionKeys(this.indexMap)


    fun addOrUpdate(row: IInputRow): Int {
        return this.addOrUpdate(row.keys, row.values, null, null)
    }


    public override fun addOrUpdate(
        key: IDimensionKeys,
        value: IMeasureValues,
        strategy: IAddOrUpdateStrategy<IMeasureValues>?,
        dataObserver: IMutableDictionaryObserver<IDimensionKeys, IMeasureValues>?
    ): Int {
        // Checks the key, and the cap for a new key, before touching the index or the values.
        verify(key)
        // The contains lookup runs only once the cap is reached, so normal inserts skip it and
        // updates of existing keys still pass at the cap.
        if (this.count >= MAX_COUNT && !this.contains(key)) {
            this.checkCountOnAdd()
        }

        val index = super.addOrUpdate(key, value, strategy, dataObserver)
        // Int.MIN_VALUE leaves the dirty flag alone.
        if (index != Int.MIN_VALUE) {
            this._dirty = true
        }
        return index
    }

    private fun checkCountOnAdd() {
        if (this.count >= MAX_COUNT) {
            throw Res.getRuntimeException(Res.inputRowListException_2, MAX_COUNT)
        }
    }

    /**
     * Append-only insert: throws if the keys are already present, and requires the index map and
     * value list to hand out the same new row index, keeping both aligned.
     */
    internal fun add(keys: IDimensionKeys, values: IMeasureValues): Int {
        if (this.indexMap.getKeyIndex(keys) >= 0) {
            throw RuntimeException("$keys at cube line:${this.indexMap.getKeyIndex(keys)}")
        }

        this.checkCountOnAdd()
        val index = this.indexMap.add(keys)
        val addIndex = this.valueList.add(values)
        require(addIndex == index)
        this._dirty = true
        return addIndex
    }

    /**
     * Overwrites the values at an existing row and advances the change version at once, unlike
     * add, which leaves that to force.
     */
    internal fun update(rowIndex: Int, values: IMeasureValues): IDimensionKeys {
        valueList.set(rowIndex, values)
        this.versionManager.updateChangeVersion()
        this._dirty = true

        this._cachedBoxedKey.index = rowIndex
        return this._cachedBoxedKey
    }

    override fun force() {
        if (this._dirty) {
            super.force()
            versionManager.updateChangeVersion()

            this._dirty = false
        }
    }

    fun contains(keys: IDimensionKeys): Boolean {
        return this.indexMap.getKeyIndex(keys) >= 0
    };

    operator fun get(keys: IDimensionKeys): IMeasureValues? {
        var index = this.indexMap.getKeyIndex(keys);
        return if (index < 0) null else this.valueList.get(index);
    };

    /**
     * Returns undefined rather than null for a missing key, so an absent row differs from a stored
     * null measure; a MeasureValuesList is read through its own two-index get.
     */
    operator fun get(keys: IDimensionKeys, measureValueIndex: Int): Any? {
        var index = this.indexMap.getKeyIndex(keys);
        return if (index < 0) {
            undefined
        } else {
            if (this.valueList is MeasureValuesList) {
                this.valueList.get(index, measureValueIndex)
            } else {
                //direct
                this.valueList[index][measureValueIndex]
            }
        }
    };

    operator fun get(index: Int): Map.Entry<IDimensionKeys, IMeasureValues> {
        return AbstractMap.SimpleEntry(indexMap.getKey(index), valueList.get(index))
    }

    fun getMeasureValues(index: Int): IMeasureValues {
        return valueList.get(index)
    }
}
