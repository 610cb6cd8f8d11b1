package cipher

import android.content.Context
import android.util.Base64
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import securestorage.KeyLocation

/** Encrypts with an authenticated [cipher]; its key belongs to [location]. */
class StorageCipher(private val cipher: Cipher?, private val location: KeyLocation) {
  /**
   * Throws if no cipher was given.
   */
  fun encrypt(input: ByteArray): ByteArray = cipher!!.doFinal(input)

  fun deleteKey(context: Context) = KeyCipher(context, location).removeKey()
}

/**
 * The AES key of a [KeyLocation], kept Base64 in the location's preferences, standing in for the
 * Android KeyStore.
 */
class KeyCipher(private val context: Context, private val location: KeyLocation) {
  private val preferences get() = context.getSharedPreferences(location.preferencesName(), Context.MODE_PRIVATE)

  fun getCipher(context: Context): Cipher {
    val stored = preferences.getString(location.alias(), null)
    // On first use a random 32-byte AES key is made and stored; later calls reuse the stored one.
    val key = if (stored != null) Base64.decode(stored, Base64.DEFAULT) else ByteArray(32).also {
      SecureRandom().nextBytes(it)
      preferences.edit().putString(location.alias(), Base64.encodeToString(it, Base64.DEFAULT)).apply()
    }
    return Cipher.getInstance("AES/GCM/NoPadding").apply { init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES")) }
  }

  fun removeKey() {
    // After removal the next getCipher creates a new key.
    preferences.edit().remove(location.alias()).apply()
  }
}

fun interface KeyCipherFactory {
  fun create(context: Context, location: KeyLocation): KeyCipher
}

enum class CipherType(@JvmField val factory: KeyCipherFactory) {
  AES_GCM_NoPadding(KeyCipherFactory(::KeyCipher))
}

/** Makes the storage ciphers of [location]; its keys stand in for KeyStore keys. */
class CipherFactory(private val location: KeyLocation) {
  fun createCipher(context: Context, authenticatedCipher: Cipher?) = StorageCipher(authenticatedCipher, location)

  /**
   * Always true.
   */
  fun isKeyStoreBacked() = true

  /**
   * Always uses the default alias, whatever this location's alias is.
   */
  fun legacyCipher(context: Context) = KeyCipher(context, location.defaultLocation())
}
