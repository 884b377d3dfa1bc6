package fm.qingting.common.util

class LazySupplier<R>  {
    @PublishedApi
    @JvmField
    @Volatile
    internal var cache: R? = null

    inline fun get(supplier: () -> R): R {
        return cache ?:
                synchronized(this@LazySupplier) {
                    cache ?: supplier().also {
                        cache = it
                    }
                }
    }
}
