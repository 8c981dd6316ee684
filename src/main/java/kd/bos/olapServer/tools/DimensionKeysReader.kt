/*
 * A cursor over parallel int lists read row by row. next advances one shared index, and current
 * fills a single reused array with each list's value at that index. At least one list is required,
 * and the first list's count bounds iteration.
 */
package kd.bos.olapServer.tools

import java.io.Closeable

import kd.bos.olapServer.collections.IImmutableListInt
import kd.bos.olapServer.dataAdapter.IDimensionKeysReader

class DimensionKeysReader(private val lists: Array<IImmutableListInt>) : IDimensionKeysReader {
  private val _count: Int

  private val _listSize: Int
  private var _index: Int

  private val _intArrayCache: IntArray

  init {
    require(lists.isNotEmpty())
    _count = lists[0].count
    _listSize = lists.size
    _index = -1

    _intArrayCache = IntArray(_listSize)
  }

  override val type: String
    get() = "DimensionKeysReader.v1"

  /**
   * 获取当前的词典列表下标
   */
  override val current: IntArray
    get() {
      for (i in 0 until _listSize) {
        _intArrayCache[i] = lists[i].get(_index)
      }
      return _intArrayCache
    }

  /**
   * 向右移动一位，并返回是否有值
   */
  override fun next(): Boolean {
    ++_index
    return _index < _count
  }

  override fun close() {
    // Only lists that implement Closeable are closed.
    for (list in lists) {
      if (list is Closeable) {
        list.close();
      }
    }
  }
}
