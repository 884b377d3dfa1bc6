/*
 * Holds one set of listeners guarded by the instance's monitor, so adding the same listener twice
 * keeps one entry. Dispatch snapshots the set under the lock and calls each listener outside it,
 * so callbacks may add or remove listeners without affecting the current pass.
 */
package fm.qingting.common.util

import android.support.v4.util.ArraySet

open class Listenable<Listener> {
    @PublishedApi
    @JvmField
    internal val listenerList = ArraySet<Listener>()

    open fun addListener(listener: Listener?) {
        listener?.run {
            synchronized(this@Listenable) {
                listenerList.add(listener)
            }
        }
    }

    open fun removeListener(listener: Listener?) {
        synchronized(this@Listenable) {
            listenerList.remove(listener as Listener)
        }
    }

    open fun removeAllListeners() {
        synchronized(this@Listenable) {
            listenerList.clear()
        }
    }

    inline fun dispatchListenerEvents(crossinline consumer: (Listener) -> Unit) {
        val listeners = synchronized(this@Listenable) {
            listenerList.toList()
        }
        for (listener in listeners) {
            consumer(listener)
        }
    }
}
