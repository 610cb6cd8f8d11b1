/*
 * Keeps encrypted values in a named SharedPreferences file, next to two markers that name the
 * key-cipher and storage-cipher algorithms. SecureStorage opens that file once at construction.
 * encryptAll writes each value as the Base64 of its encrypted UTF-8 text, and results go back to
 * callers through StorageCallback. MigrationSession only groups the callback, storage, algorithm
 * names, preferences and backup entry name. When an operation fails, handleError uses resetOnError
 * to decide whether to wipe the file and tell the caller to retry.
 */
package securestorage

import algorithms.AlgorithmSet
import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import android.util.Log
import cipher.CipherFactory
import cipher.StorageCipher
import javax.crypto.Cipher

interface StorageCallback {
  fun onSuccess(result: Any?)

  fun onFailure(exception: Exception)
}

/**
 * resetOnError is read by handleError, and deleteOldKey is only exposed through
 * shouldDeleteOldKey.
 */
class StorageOptions(@JvmField val sharedPreferencesName: String, @JvmField val resetOnError: Boolean, private val deleteOldKey: Boolean) {
  fun shouldDeleteOldKey() = deleteOldKey
}

/** Where a key is kept: its alias, and the preferences that hold it. */
class KeyLocation(private val alias: String) {
  fun alias() = alias

  /**
   * True only for the alias "default". withAlias and defaultLocation build new locations and leave
   * this one unchanged.
   */
  fun isDefault() = alias == DEFAULT_ALIAS

  fun withAlias(alias: String) = KeyLocation(alias)

  fun defaultLocation() = KeyLocation(DEFAULT_ALIAS)

  /**
   * Each alias has its own preferences file; for example, alias "default" maps to
   * "SecureStorageKeys.default".
   */
  fun preferencesName() = "SecureStorageKeys.$alias"

  companion object {
    const val DEFAULT_ALIAS = "default"
  }
}

class MigrationSession(
  @JvmField val callback: StorageCallback,
  @JvmField val storage: SecureStorage,
  @JvmField val algorithms: AlgorithmSet,
  @JvmField val preferences: SharedPreferences,
  @JvmField val backupName: String
)

class SecureStorage(@JvmField val context: Context, @JvmField val options: StorageOptions, @JvmField val cipherFactory: CipherFactory) {
  /**
   * Opened once here, and every method below edits this same file.
   */
  @JvmField val preferences: SharedPreferences = context.getSharedPreferences(options.sharedPreferencesName, Context.MODE_PRIVATE)
  @JvmField var storageCipher: StorageCipher? = null

  /**
   * apply updates the in-memory preferences at once and writes to disk later, so reads right after
   * see the new markers.
   */
  fun saveAlgorithmMarkers(algorithms: AlgorithmSet) {
    preferences.edit().putString(KEY_CIPHER_MARKER, algorithms.keyCipher).putString(STORAGE_CIPHER_MARKER, algorithms.storageCipher).apply()
  }

  /**
   * Clearing first also removes the old markers, and the new ones are written after it. Once
   * success is reported, the file holds only the two markers.
   */
  fun deleteAllAndReport(algorithms: AlgorithmSet, callback: StorageCallback) {
    preferences.edit().clear().apply()
    saveAlgorithmMarkers(algorithms)
    callback.onSuccess(null)
  }

  /** The biometric prompt is a device this host lacks: this plain stand-in hands the cipher on as authenticated. */
  fun authenticate(cipher: Cipher, callback: StorageCallback) = callback.onSuccess(cipher)

  companion object {
    @JvmField val CHARSET = Charsets.UTF_8
    const val KEY_CIPHER_MARKER = "keyCipherAlgorithm"
    const val STORAGE_CIPHER_MARKER = "storageCipherAlgorithm"

    // Keys must be Strings or the cast throws ClassCastException. Values pass through toString, so
    // numbers or booleans are stored as their text. All puts share one editor and take effect
    // together on apply.
    fun encryptAll(data: Map<*, *>, preferences: SharedPreferences, cipher: StorageCipher) {
      val editor = preferences.edit()
      for ((key, value) in data) editor.putString(key as String, Base64.encodeToString(cipher.encrypt(value.toString().toByteArray(CHARSET)), Base64.DEFAULT))
      editor.apply()
    }

    fun deleteBackup(preferences: SharedPreferences, backupName: String, algorithms: AlgorithmSet, preferencesName: String) {
      preferences.edit().remove(backupName).apply()
    }

    /** Logs [e]; with resetOnError it clears the data and returns true, so the caller retries. */
    fun handleError(storage: SecureStorage, operation: String, key: String?, e: Exception): Boolean {
      // A null key is logged as the text null.
      Log.e("FlutterSecureStorage", "Failed to $operation $key", e)
      // Without resetOnError nothing is cleared, and false tells the caller not to retry.
      if (!storage.options.resetOnError) return false
      // clear removes every entry, the algorithm markers included.
      storage.preferences.edit().clear().apply()
      return true
    }
  }
}
