package uts.sdk.modules.evcSecureStore

import android.app.Activity
import android.content.Context
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.toDeferred
import keystore.AndroidKeyStoreProvider
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import java.security.Security

@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class IndexTest {
    private lateinit var activity: FragmentActivity

    @Before
    fun hostHandsIn() {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStoreProvider())
        activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        UTSAndroid.context = activity.applicationContext
        UTSAndroid.activity = activity
    }

    /**
     * Runs everything posted to the main looper; the prompt and its callbacks run only at this
     * point.
     */
    private fun idle() { shadowOf(Looper.getMainLooper()).idle() }

    /**
     * Idles once after starting the read so the prompt is shown; the Deferred stays incomplete
     * until the user answers, unless the read resolved at once.
     */
    private fun read(key: String, prompt: String = "Unlock"): Deferred<String?> {
        val result = getSecureItem(key, prompt).toDeferred()
        idle()
        return result
    }

    private fun user(action: () -> Unit) { action(); idle() }

    /**
     * A read the user confirms on the first prompt; getCompleted throws if the Deferred has not
     * completed by then.
     */
    private fun readConfirmed(key: String): String? {
        val result = read(key)
        user { ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully() }
        return result.getCompleted()
    }

    /**
     * The file the store keeps its entries in; tests read it to inspect the stored text directly.
     */
    private fun prefs() = activity.getSharedPreferences("evc_secure_store", Context.MODE_PRIVATE)

    @Test
    fun authLevelFollowsTheDevice() {
        assertEquals("biometric", getAuthLevel())
        // Makes the shadowed BiometricManager report that the device cannot authenticate, after
        // which the level is expected to be "none".
        Shadow.extract<ShadowBiometricManager>(activity.getSystemService(BiometricManager::class.java))
            .setCanAuthenticate(false)
        assertEquals("none", getAuthLevelByJs())
    }

    @Test
    fun withoutHostEveryFunctionIsNeutral() {
        // With neither context nor activity, each call returns its neutral value straight away:
        // "none", false, or a promise already resolved with null.
        UTSAndroid.context = null
        UTSAndroid.activity = null
        assertEquals("none", getAuthLevel())
        assertFalse(setSecureItem("k", "v"))
        assertFalse(hasSecureItem("k"))
        assertFalse(removeSecureItem("k"))
        assertNull(getSecureItem("k", "Unlock").toDeferred().getCompleted())
        assertNull(runBlocking { getSecureItemByJs("k", "Unlock") }.getCompleted())
    }

    @Test
    fun setThenGetReadsBackAfterAuthentication() {
        assertFalse(hasSecureItem("pin"))
        assertTrue(setSecureItem("pin", "1234-secret"))
        assertTrue(setSecureItemByJs("token", "abc"))
        assertTrue(hasSecureItemByJs("pin"))
        // The stored text must not contain the plain value.
        assertFalse(prefs().getString("pin", null)!!.contains("1234-secret"))

        val pin = read("pin", "Unlock your PIN")
        assertEquals("Unlock your PIN", ShadowBiometricPrompt.getCurrentPrompt()?.title)
        user { ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully() }
        assertEquals("1234-secret", pin.getCompleted())

        assertTrue(setSecureItem("token", "xyz"))
        // runBlocking only obtains the Deferred from the suspending getSecureItemByJs; the idle
        // after it shows the prompt.
        val token = runBlocking { getSecureItemByJs("token", "Unlock") }
        idle()
        user { ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully() }
        assertEquals("xyz", token.getCompleted())
    }

    @Test
    fun getResolvesNullWhenTheUserOrTheSystemRefuses() {
        setSecureItem("pin", "1234")
        val cancelled = read("pin")
        user { ShadowBiometricPrompt.cancelCurrentSession() }
        assertNull(cancelled.getCompleted())
        val failed = read("pin")
        // A lockout error is expected to end the read the same way a cancel does, with null.
        user { ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "Locked out") }
        assertNull(failed.getCompleted())
    }

    @Test
    fun getResolvesNullWithoutPromptForWhatCannotBeRead() {
        assertNull(read("never").getCompleted())
        // An entry with this text cannot be read, so the read resolves null and, as checked next,
        // no prompt is ever shown.
        prefs().edit().putString("bad", "only:two").commit()
        assertNull(read("bad").getCompleted())
        assertNull(ShadowBiometricPrompt.getCurrentPrompt())
        setSecureItem("pin", "1234")
        // With a plain Activity rather than a FragmentActivity as the page, the test expects the
        // read to resolve null.
        UTSAndroid.activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        assertNull(read("pin").getCompleted())
    }

    @Test
    fun invalidatedKeyClearsEverythingAndSetStartsAfresh() {
        setSecureItem("pin", "1234")
        setSecureItem("token", "abc")
        // Marks every stored pair invalidated; the next read is expected to resolve null and clear
        // all entries, not only "pin".
        AndroidKeyStoreProvider.invalidateKeys()
        assertNull(read("pin").getCompleted())
        assertFalse(hasSecureItem("pin"))
        assertFalse(hasSecureItem("token"))

        assertTrue(setSecureItem("pin", "5678"))
        assertEquals("5678", readConfirmed("pin"))

        // After this invalidation a set, not a read, is expected to clear "pin" and store "token"
        // under a fresh pair.
        AndroidKeyStoreProvider.invalidateKeys()
        assertTrue(setSecureItem("token", "def"))
        assertFalse(hasSecureItem("pin"))
        assertEquals("def", readConfirmed("token"))
    }

    @Test
    fun oneFailedAttemptKeepsThePromptWaiting() {
        setSecureItem("pin", "1234")
        val pin = read("pin")
        // A single failed attempt does not end the session; the Deferred stays incomplete until a
        // later success.
        user { ShadowBiometricPrompt.failCurrentSessionOnce() }
        assertFalse(pin.isCompleted)
        user { ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully() }
        assertEquals("1234", pin.getCompleted())
    }

    @Test
    fun removeDropsOneKeyAndKeepsTheOthers() {
        setSecureItem("pin", "1234")
        setSecureItem("token", "abc")
        assertTrue(removeSecureItem("pin"))
        assertFalse(hasSecureItem("pin"))
        // Removing a key that was never stored still reports true.
        assertTrue(removeSecureItemByJs("never"))
        assertEquals("abc", readConfirmed("token"))
    }
}
