package kd.bos.olapServer.common

/**
 * Resources put while createManagedResource runs; they are closed if it fails.
 */
class ManagedResources {
    private val _resources = ArrayList<AutoCloseable>()

    fun <T : AutoCloseable> put(resource: T): T {
        _resources.add(resource)
        return resource
    }

    internal fun closeAll(cause: Throwable) {
        for (resource in _resources.asReversed()) {
            try {
                resource.close()
            } catch (ex: Throwable) {
                cause.addSuppressed(ex)
            }
        }
    }
}

/**
 * Runs action; when it throws, every resource it put is closed before the exception goes on.
 */
fun <T> createManagedResource(action: ManagedResources.() -> T): T {
    val resources = ManagedResources()
    try {
        return resources.action()
    } catch (ex: Throwable) {
        resources.closeAll(ex)
        throw ex
    }
}
