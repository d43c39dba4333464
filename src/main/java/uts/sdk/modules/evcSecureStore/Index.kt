/*
 * Exposes the store to the UTS layer as plain functions, each taking the app context or the
 * current activity from UTSAndroid and returning a neutral result ("none", false or null) when it
 * is unavailable. getSecureItem turns the callback of EvcSecureStore.get into a promise, and the
 * ByJs functions delegate to these, the suspending one converting that promise into a Deferred.
 */
package uts.sdk.modules.evcSecureStore

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSPromise
import io.dcloud.uts.toDeferred
import kotlinx.coroutines.Deferred

fun getAuthLevel(): String {
    val context = UTSAndroid.getAppContext() ?: return "none"
    return EvcSecureStore.authLevel(context)
}

fun hasSecureItem(key: String): Boolean {
    val context = UTSAndroid.getAppContext() ?: return false
    return EvcSecureStore.has(context, key)
}

fun setSecureItem(key: String, value: String): Boolean {
    val context = UTSAndroid.getAppContext() ?: return false
    return EvcSecureStore.set(context, key, value)
}

fun getSecureItem(key: String, prompt: String): UTSPromise<String?> {
    // 失敗・キャンセル・未保存はすべてnullで解決
    return UTSPromise { resolve, _ ->
        val activity = UTSAndroid.getUniActivity()
        // Without an activity no prompt can be shown, so the promise resolves to null; reject is
        // never used.
        if (activity == null) {
            resolve(null)
            return@UTSPromise
        }
        EvcSecureStore.get(activity, key, prompt) { value: String? ->
            resolve(value)
        }
    }
}

fun removeSecureItem(key: String): Boolean {
    val context = UTSAndroid.getAppContext() ?: return false
    return EvcSecureStore.remove(context, key)
}

fun getAuthLevelByJs(): String { return getAuthLevel() }

fun hasSecureItemByJs(key: String): Boolean { return hasSecureItem(key) }

fun setSecureItemByJs(key: String, value: String): Boolean { return setSecureItem(key, value) }

suspend fun getSecureItemByJs(key: String, prompt: String): Deferred<String?> {
    return getSecureItem(key, prompt).toDeferred()
}

fun removeSecureItemByJs(key: String): Boolean { return removeSecureItem(key) }
