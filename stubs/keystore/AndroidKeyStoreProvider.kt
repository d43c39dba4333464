/*
 * Stand-in for the device key store: a JCA provider named "AndroidKeyStore" with only what
 * EvcSecureStore calls, the KeyStore and the RSA KeyPairGenerator. Pairs are real JDK RSA pairs,
 * kept in memory under the KeyGenParameterSpec's alias. The host's part installs it with
 * Security.addProvider (appended last, so plain getInstance("RSA") still finds the JDK's).
 * invalidateKeys() marks the stored pairs permanently invalidated, as a device does when its
 * screen lock is removed: the entry and its public key still serve, but Cipher.init with its
 * private key then raises KeyPermanentlyInvalidatedException.
 */
package keystore

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import java.io.InputStream
import java.io.OutputStream
import java.math.BigInteger
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.interfaces.RSAPrivateKey
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration

class AndroidKeyStoreProvider : Provider("AndroidKeyStore", "1.0", "device key store stand-in") {
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyPairGenerator.RSA", Generator::class.java.name)
    }

    companion object {
        private val pairs = HashMap<String, KeyPair>()
        private val invalidated = HashSet<String>()

        fun invalidateKeys() { invalidated.addAll(pairs.keys) }
    }

    /** Carries the public key of a stored pair, as the device's self-signed certificate does. */
    private class PairCertificate(private val key: PublicKey) : Certificate("X.509") {
        override fun getPublicKey(): PublicKey { return key }
        override fun getEncoded(): ByteArray { return key.encoded }
        override fun verify(key: PublicKey) { throw UnsupportedOperationException() }
        override fun verify(key: PublicKey, sigProvider: String) { throw UnsupportedOperationException() }
        override fun toString(): String { return "certificate of ${key.algorithm} key" }
    }

    /** The private key of a stored pair; once invalidated, reading it fails, so Cipher.init raises. */
    private class StoreKey(private val alias: String, private val key: RSAPrivateKey) : RSAPrivateKey {
        private fun live(): RSAPrivateKey { if (alias in invalidated) throw KeyPermanentlyInvalidatedException(); return key }
        override fun getModulus(): BigInteger { return live().modulus }
        override fun getPrivateExponent(): BigInteger { return live().privateExponent }
        override fun getAlgorithm(): String { return key.algorithm }
        override fun getFormat(): String { return key.format }
        override fun getEncoded(): ByteArray { return live().encoded }
    }

    class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineContainsAlias(alias: String): Boolean { return alias in pairs }
        override fun engineDeleteEntry(alias: String) { pairs.remove(alias); invalidated.remove(alias) }
        override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? {
            val pair = pairs[alias] ?: return null
            return KeyStore.PrivateKeyEntry(StoreKey(alias, pair.private as RSAPrivateKey), arrayOf(PairCertificate(pair.public)))
        }
        override fun engineGetKey(alias: String, password: CharArray?): Key { throw UnsupportedOperationException() }
        override fun engineGetCertificateChain(alias: String): Array<Certificate> { throw UnsupportedOperationException() }
        override fun engineGetCertificate(alias: String): Certificate { throw UnsupportedOperationException() }
        override fun engineGetCreationDate(alias: String): Date { throw UnsupportedOperationException() }
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) { throw UnsupportedOperationException() }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) { throw UnsupportedOperationException() }
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) { throw UnsupportedOperationException() }
        override fun engineAliases(): Enumeration<String> { return Collections.enumeration(pairs.keys) }
        override fun engineSize(): Int { return pairs.size }
        override fun engineIsKeyEntry(alias: String): Boolean { return alias in pairs }
        override fun engineIsCertificateEntry(alias: String): Boolean { return false }
        override fun engineGetCertificateAlias(cert: Certificate): String? { return null }
        override fun engineStore(stream: OutputStream?, password: CharArray?) { throw UnsupportedOperationException() }
    }

    class Generator : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
        }
        override fun initialize(keysize: Int, random: SecureRandom?) { throw UnsupportedOperationException() }
        override fun generateKeyPair(): KeyPair {
            val spec = spec ?: throw IllegalStateException("not initialized")
            val pair = KeyPairGenerator.getInstance("RSA").apply { initialize(spec.keySize) }.generateKeyPair()
            pairs[spec.keystoreAlias] = pair
            return pair
        }
    }
}
