/*
 * Stand-in for the uni-app host runtime (io.dcloud.uts), which no registry serves, written from
 * Index.kt's calls alone. The host's part hands in the app context and the page's activity;
 * UTSPromise runs its executor at once and completes a Deferred with what it resolves.
 */
package io.dcloud.uts

import android.app.Activity
import android.content.Context
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred

object UTSAndroid {
    /** Set by the host's part; null until it hands them in. */
    var context: Context? = null
    var activity: Activity? = null

    fun getAppContext(): Context? { return context }

    fun getUniActivity(): Activity? { return activity }
}

class UTSPromise<T>(executor: (resolve: (T) -> Unit, reject: (Any?) -> Unit) -> Unit) {
    internal val deferred = CompletableDeferred<T>()

    init {
        executor({ deferred.complete(it) }, { deferred.completeExceptionally(Exception(it.toString())) })
    }
}

fun <T> UTSPromise<T>.toDeferred(): Deferred<T> { return deferred }
