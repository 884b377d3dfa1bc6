/*
 * Keeps listener sets grouped by key, with every change made under the instance's monitor. A key's
 * set is created on its first add, and removeListener drops the key once its last listener is
 * gone. Dispatch copies the key's set under the lock and calls the listeners outside it, so a
 * consumer may add or remove listeners without changing the current pass.
 */
package fm.qingting.common.util

import android.support.v4.util.ArraySet

class KeyedListenable<Key, Listener> {
    @PublishedApi
    @JvmField
    internal val listenerHashMap = HashMap<Key, MutableSet<Listener>>()

    fun addListener(key: Key, listener: Listener?) {
        // A null listener is ignored, and adding one already in the set leaves it unchanged.
        listener?.run {
            synchronized(this@KeyedListenable) {
                listenerHashMap[key]?.apply {
                    add(this@run)
                } ?: run {
                    val listenerSet = ArraySet<Listener>().apply {
                        add(this@run)
                    }
                    listenerHashMap[key] = listenerSet
                }
            }
        }
    }

    fun removeListener(key: Key, listener: Listener) {
        synchronized(this@KeyedListenable) {
            listenerHashMap[key]?.apply {
                if (remove(listener) && isEmpty()) {
                    listenerHashMap.remove(key)
                }
            }
        }
    }

    fun removeListenersByKey(key: Key) {
        synchronized(this@KeyedListenable) {
            listenerHashMap.remove(key)
        }
    }

    fun removeAllListeners() {
        synchronized(this@KeyedListenable) {
            listenerHashMap.clear()
        }
    }

    inline fun dispatchListenerEvents(key: Key, crossinline consumer: (Listener) -> Unit) {
        val listeners = synchronized(this@KeyedListenable) {
            listenerHashMap[key]?.toList().orEmpty()
        }
        for (listener in listeners) {
            consumer(listener)
        }
    }
}
