/*
 * Two double-checked lazy initializers: one reads and writes a cache through caller-supplied
 * functions with an explicit lock, and the other uses a volatile field locked on the supplier
 * itself. Each reads without locking first, then checks again under the lock, so the initializer
 * runs once while the cache stays filled.
 */
@file:JvmName("LazySupplierKt")

package fm.qingting.common.util

inline fun <R : Any> doubleCheckedLockLazySupply(noinline initializer: () -> R, noinline cacheReader: () -> R?, noinline cacheWriter: (R) -> Unit,
                                         lock: Any
): R {
    var cache = cacheReader()
    return if (cache == null) {
        synchronized(lock) {
            cache = cacheReader()
            if (cache == null) {
                cache = initializer()
                cacheWriter(cache!!)
            }
        }
        cache!!
    } else {
        cache!!
    }
}

class LazySupplier<R>  {
    @PublishedApi
    @JvmField
    @Volatile
    internal var cache: R? = null

    inline fun get(supplier: () -> R): R {
        return cache ?:
                synchronized(this@LazySupplier) {
                    // Null counts as empty here, so a supplier that returns null is called again
                    // on the next get.
                    cache ?: supplier().also {
                        cache = it
                    }
                }
    }
}
