package kd.bos.olapServer.storages

import java.util.concurrent.atomic.AtomicLong

/**
 * Counts the changes to a cube's rows. Pooled objects built at an older version are stale.
 */
class ChangeVersionManager {
    private val _changeVersion = AtomicLong()

    val changeVersion: Long
        get() = _changeVersion.get()

    fun updateChangeVersion() {
        _changeVersion.incrementAndGet()
    }
}
