/*
 * Stores strings in private SharedPreferences, each encrypted with a fresh AES-256-GCM key that is
 * itself wrapped by a 2048-bit RSA-OAEP key pair kept in AndroidKeyStore. Writing needs only the
 * public key, so set never prompts, while get unwraps through a BiometricPrompt whose CryptoObject
 * carries the private-key cipher, and it reports the result through a callback. The key pair is
 * created lazily on the first set and shared by every stored entry; if it becomes permanently
 * invalid, clearAll drops it together with every stored value.
 */
package uts.sdk.modules.evcSecureStore

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import android.util.Base64
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.spec.MGF1ParameterSpec
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import javax.crypto.spec.SecretKeySpec

/**
 * 値をAES-GCMで暗号化し、そのAES鍵をユーザ認証必須のAndroidKeyStore RSA鍵（OAEP）で暗号化して保存する。
 */
object EvcSecureStore {
	private val PREFS = "evc_secure_store"
	private val ALIAS = "evc_secure_store_rsa"
	/**
	 * Used both to wrap and to unwrap; together with oaepSpec it must match on both sides, or the
	 * RSA decrypt in get fails and get yields null.
	 */
	private val RSA_TRANSFORM = "RSA/ECB/OAEPwithSHA-256andMGF1Padding"

	private fun prefs(context: Context): SharedPreferences {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
	}

	private fun b64(b: ByteArray): String {
		return Base64.encodeToString(b, Base64.NO_WRAP)
	}
	private fun ub64(s: String): ByteArray {
		return Base64.decode(s, Base64.NO_WRAP)
	}

	/**
	 * Passed to init in both set and get, so a key is unwrapped with the same padding parameters
	 * it was wrapped with; the OAEP digest is SHA-256 while MGF1 uses SHA-1.
	 */
	private fun oaepSpec(): OAEPParameterSpec {
		return OAEPParameterSpec(
			"SHA-256",
			"MGF1",
			MGF1ParameterSpec.SHA1,
			PSource.PSpecified.DEFAULT
		)
	}
	/** 利用可能なユーザ認証 = "biometric" | "credential" | "none" */
	fun authLevel(context: Context): String {
		// Strong biometrics are checked first, so a device with both reports "biometric"; device
		// credential is only tested on API 30 and above, so an older device with only a PIN
		// reports "none".
		val bm = BiometricManager.from(context)
		if (bm.canAuthenticate(
				BiometricManager.Authenticators.BIOMETRIC_STRONG
			) == BiometricManager.BIOMETRIC_SUCCESS) {
			return "biometric"
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
				bm.canAuthenticate(BiometricManager.Authenticators.DEVICE_CREDENTIAL) == BiometricManager.BIOMETRIC_SUCCESS) {
			return "credential"
		}
		return "none"
	}
	/** 既存のRSA秘密鍵エントリを取得（なければnull） */
	private fun getPrivateEntry(): KeyStore.PrivateKeyEntry? {
		val ks = KeyStore.getInstance("AndroidKeyStore")
		ks.load(null)
		// A missing alias makes getEntry return null, and an entry of another kind fails the safe
		// cast, so both cases read as no key.
		return ks.getEntry(ALIAS, null) as? KeyStore.PrivateKeyEntry
	}
	/** RSA鍵ペアがなければ生成する */
	private fun ensureKeyPair(context: Context): KeyStore.PrivateKeyEntry? {
		// Reusing the existing pair keeps every stored value readable, because each value's
		// wrapped AES key can only be opened by this private key; a permanently invalidated pair
		// opens nothing, so, as in get, it is dropped with every value and a fresh one is made.
		getPrivateEntry()?.let {
			try {
				Cipher.getInstance(RSA_TRANSFORM).init(Cipher.DECRYPT_MODE, it.privateKey, oaepSpec())
				return it
			} catch (_: KeyPermanentlyInvalidatedException) { clearAll(context) }
		}
		val kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore")
		val builder = KeyGenParameterSpec.Builder(
			ALIAS,
			KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
		)
			.setDigests(KeyProperties.DIGEST_SHA256)
			.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
			.setKeySize(2048)
			.setUserAuthenticationRequired(true)
		// 生体情報の追加登録で鍵を無効化しない
		builder.setInvalidatedByBiometricEnrollment(false)
		// API 30以降：毎回、生体認証またはデバイス認証情報を要求
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			builder.setUserAuthenticationParameters(
				0,
				KeyProperties.AUTH_BIOMETRIC_STRONG or KeyProperties.AUTH_DEVICE_CREDENTIAL
			)
		}
		kpg.initialize(builder.build())
		kpg.generateKeyPair()
		// Reads the pair back from the store so the caller gets an entry with its certificate,
		// which set needs for the public key.
		return getPrivateEntry()
	}

	/** 鍵と保存データをすべて削除 */
	private fun clearAll(context: Context) {
		try {
			val ks = KeyStore.getInstance("AndroidKeyStore")
			ks.load(null)
			// Keystore errors are swallowed so that the preferences below are still cleared.
			if (ks.containsAlias(ALIAS)) ks.deleteEntry(ALIAS)
		} catch (_: Exception) {}
		// Clears the whole file, not one key, since every stored value was wrapped by the RSA pair
		// that has just been deleted.
		prefs(context).edit().clear().commit()
	}

	/** 値を暗号化して保存（ユーザ認証は不要） */
	fun set(context: Context, key: String, value: String): Boolean {
		return try {
			// Only the public key wraps here, so no prompt is shown; a null entry turns into
			// false.
			val entry = ensureKeyPair(context) ?: return false
			// 1) ランダムなAES鍵で値をAES-GCM暗号化
			val aesKey = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
			val aesCipher = Cipher.getInstance("AES/GCM/NoPadding")
			aesCipher.init(Cipher.ENCRYPT_MODE, aesKey)
			// The cipher picks a random IV itself, and it must be saved because get rebuilds the
			// GCM parameters from the stored bytes.
			val iv = aesCipher.iv
			val ct = aesCipher.doFinal(value.toByteArray(Charsets.UTF_8))
			// 2) AES鍵をRSA公開鍵で暗号化
			val rsaCipher = Cipher.getInstance(RSA_TRANSFORM)
			rsaCipher.init(Cipher.ENCRYPT_MODE, entry.certificate.publicKey, oaepSpec())
			val encKey = rsaCipher.doFinal(aesKey.encoded)
			// 3) [暗号化AES鍵:IV:暗号文] をBase64で保存
			val pack = "${b64(encKey)}:${b64(iv)}:${b64(ct)}"
			// Overwrites any earlier value under the same key; the result is true whenever no
			// exception was thrown.
			prefs(context).edit().putString(key, pack).commit()
			true
		} catch (_: Exception) { false }
	}

	/** キーが保存されているか（ユーザ認証は不要） */
	fun has(context: Context, key: String): Boolean {
		// Only checks the preferences entry, so this can be true even when the RSA key is gone and
		// get would return null.
		return prefs(context).contains(key)
	}

	/**
	* ユーザ認証のうえ値を復号する。
	* callback((String?) -> Unit)：値、または失敗・未保存時はnull
	*/
	fun get(activity: Activity, key: String, prompt: String, callback: (String?) -> Unit) {
		// BiometricPrompt needs a FragmentActivity, so any other Activity makes the call end at
		// once with null.
		val act = activity as? FragmentActivity
		if (act == null) { callback(null); return }
		val context: Context = act
		val pack = prefs(context).getString(key, null)
		if (pack == null) { callback(null); return }
		val parts = pack.split(":")
		// A value not in the three-field form that set writes is treated as unreadable.
		if (parts.size != 3) { callback(null); return }
		val encKey = ub64(parts[0])
		val iv = ub64(parts[1])
		val ct = ub64(parts[2])

		// CryptoObject用のRSA復号Cipherを準備
		val rsaCipher: Cipher
		try {
			val entry = getPrivateEntry() ?: run { callback(null); return }
			rsaCipher = Cipher.getInstance(RSA_TRANSFORM)
			rsaCipher.init(Cipher.DECRYPT_MODE, entry.privateKey, oaepSpec())
		} catch (e: KeyPermanentlyInvalidatedException) {
			// Every value wrapped with the invalidated key is lost, and clearing both keys and
			// data lets the next set create a fresh pair.
			clearAll(context)
			callback(null)
			return
		} catch (_: Exception) { callback(null); return }

		val executor = ContextCompat.getMainExecutor(context)
		val prompter = BiometricPrompt(act, executor,
			object : BiometricPrompt.AuthenticationCallback() {
				override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
					try {
						// 認証済みCipherがなければ準備したCipherを使う
						val ready = result.cryptoObject?.cipher ?: rsaCipher
						val aesKeyBytes = ready.doFinal(encKey) // RSAでAES鍵を復号
						val aesKey = SecretKeySpec(aesKeyBytes, "AES")
						val aesCipher = Cipher.getInstance("AES/GCM/NoPadding")
						// Decryption assumes a 128-bit tag, so ct is the UTF-8 plaintext plus 16
						// bytes; a changed ciphertext or IV fails the tag check and gives null.
						aesCipher.init(Cipher.DECRYPT_MODE, aesKey, GCMParameterSpec(128, iv))
						val plain = aesCipher.doFinal(ct)
						callback(String(plain, Charsets.UTF_8))
					} catch (_: Exception) { callback(null) }
				}
				override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
					// Cancel, lockout and the negative button all end here, so each of these
					// outcomes reaches the caller as null.
					callback(null)
				}
				override fun onAuthenticationFailed() {
					// 一回の失敗ではダイアログが残るため待機を続ける
				}
			})

		val builder = BiometricPrompt.PromptInfo.Builder().setTitle(prompt)
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			// API 30以降：生体認証 + DEVICE_CREDENTIAL、ネガティブボタン不要
			builder.setAllowedAuthenticators(
				BiometricManager.Authenticators.BIOMETRIC_STRONG or
				BiometricManager.Authenticators.DEVICE_CREDENTIAL
			)
		} else {
			// API 30未満：DEVICE_CREDENTIALは使えず、ネガティブボタンが必須
			builder.setAllowedAuthenticators(
				BiometricManager.Authenticators.BIOMETRIC_STRONG
			)
			// Pressing this button raises onAuthenticationError, which hands null to the callback.
			builder.setNegativeButtonText("取消")
		}
		val info = builder.build()

		// authenticate is run on the main looper, and any exception it throws is reported to the
		// callback as null.
		Handler(Looper.getMainLooper()).post {
			try {
				prompter.authenticate(info, BiometricPrompt.CryptoObject(rsaCipher))
			} catch (e: Exception) {
				callback(null)
			}
		}
	}

	/** キーを削除 */
	fun remove(context: Context, key: String): Boolean {
		return try {
			// Only this value is removed; the shared RSA pair stays for the other keys, and
			// removing a key that is not stored still gives true.
			prefs(context).edit().remove(key).commit()
			true
		} catch (_: Exception) { false }
	}
}
