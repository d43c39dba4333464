/*
 * The start: does the uni-app host's part and a page script's, under Robolectric (the Android host
 * here). It installs the AndroidKeyStore stand-in (the device's part), hands a FragmentActivity to
 * UTSAndroid, calls the exported functions as a page would and prints each call with its result;
 * the user's part at the prompt is played through ShadowBiometricPrompt. Not part of the test run.
 */
package example

import android.os.Looper
import androidx.fragment.app.FragmentActivity
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.toDeferred
import keystore.AndroidKeyStoreProvider
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt
import uts.sdk.modules.evcSecureStore.*
import java.security.Security

@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class Example {
    private fun show(call: String, result: Any?) { println("$call -> $result") }

    /** Lets the posted prompt and its callbacks run, with the user's answer in between. */
    private fun answer(result: Deferred<String?>, user: () -> Unit): String? {
        shadowOf(Looper.getMainLooper()).idle()
        println("  prompt shown: ${ShadowBiometricPrompt.getCurrentPrompt()?.title}")
        user()
        shadowOf(Looper.getMainLooper()).idle()
        return result.getCompleted()
    }

    @Test
    fun run() {
        Security.addProvider(AndroidKeyStoreProvider())
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        UTSAndroid.context = activity.applicationContext
        UTSAndroid.activity = activity

        show("getAuthLevel()", getAuthLevel())
        show("setSecureItem(\"pin\", \"1234\")", setSecureItem("pin", "1234"))
        show("setSecureItem(\"token\", \"abc\")", setSecureItem("token", "abc"))
        show("hasSecureItem(\"pin\")", hasSecureItem("pin"))
        val pin = getSecureItem("pin", "Unlock your PIN").toDeferred()
        show("getSecureItem(\"pin\", \"Unlock your PIN\"), user confirms",
            answer(pin) { ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully() })
        val cancelled = getSecureItem("pin", "Unlock your PIN").toDeferred()
        show("getSecureItem(\"pin\", \"Unlock your PIN\"), user cancels",
            answer(cancelled) { ShadowBiometricPrompt.cancelCurrentSession() })
        val token = runBlocking { getSecureItemByJs("token", "Unlock your token") }
        show("getSecureItemByJs(\"token\", \"Unlock your token\"), user confirms",
            answer(token) { ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully() })
        show("removeSecureItem(\"pin\")", removeSecureItem("pin"))
        show("hasSecureItem(\"pin\")", hasSecureItem("pin"))
    }
}
