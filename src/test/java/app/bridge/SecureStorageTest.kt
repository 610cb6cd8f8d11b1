/*
 * Robolectric tests that use MultiTaskHandler variants as callbacks in a secure storage flow. They
 * cover migration after an algorithm change, biometric re-encryption of saved values, an encrypted
 * write with one retry, and moving the biometric app key under a new cipher. Outcome records what
 * each handler reports. storage() makes a fresh SecureStorage over the same named preferences, so
 * a later instance reads what an earlier one wrote. Stored ciphertexts are checked by decrypting
 * with the same fixed CBC parameters that encrypted them.
 */
package app.bridge

import algorithms.AlgorithmSet
import android.content.Context
import android.util.Base64
import cipher.CipherFactory
import cipher.CipherType
import cipher.StorageCipher
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import plugin.WriteCallback
import securestorage.KeyLocation
import securestorage.MigrationSession
import securestorage.SecureStorage
import securestorage.StorageCallback
import securestorage.StorageOptions
import tasks.CallbackHolder

@RunWith(RobolectricTestRunner::class)
class SecureStorageTest {
  private val context: Context = RuntimeEnvironment.getApplication()
  private val location = KeyLocation("bio")
  private val algorithms = AlgorithmSet("RSA", "AES")
  /**
   * Serves only as the preference key under which the app-key test stores its encrypted key.
   */
  private val appKey = "BVGhinzTuxvS8tUBjn2M8GDVmtnQcMTBoE5CzLEWgkL2bQDduRWITXxENBDrG"

  /**
   * throwOnce makes the first onSuccess throw and then clears itself, so a second delivery is
   * recorded normally.
   */
  private class Outcome(var throwOnce: Boolean = false) : StorageCallback, WriteCallback {
    /**
     * Starts as "none", so a recorded null proves that onSuccess(null) was actually called.
     */
    var result: Any? = "none"
    var error: Exception? = null

    override fun onSuccess(result: Any?) {
      if (throwOnce) throw IllegalStateException("once").also { throwOnce = false }
      this.result = result
    }

    override fun onFailure(exception: Exception) {
      error = exception
    }
  }

  private fun storage(resetOnError: Boolean = false) = SecureStorage(context, StorageOptions("store", resetOnError, true), CipherFactory(location))

  /**
   * The key and IV are fixed, so a value encrypted here can later be read back by decrypt.
   */
  private fun cbc(mode: Int) = Cipher.getInstance("AES/CBC/PKCS5Padding").apply { init(mode, SecretKeySpec(ByteArray(16), "AES"), IvParameterSpec(ByteArray(16))) }

  private fun decrypt(stored: String?) = String(cbc(Cipher.DECRYPT_MODE).doFinal(Base64.decode(stored, 0)))

  @Test
  fun migrationAfterAlgorithmChange() {
    val done = Outcome()
    // Without reset, a successful step reports null to the callback.
    MultiTaskHandler(storage(), done, algorithms, "AES_GCM").onSuccess(null)
    assertNull(done.result)
    val resetting = storage(true)
    resetting.preferences.edit().putString("k", "v").commit()
    val reported = Outcome()
    // With reset on, a failure is not passed on as an error. Existing entries are cleared, the
    // storage cipher marker is set to the set's second algorithm, and null is reported.
    MultiTaskHandler(resetting, reported, algorithms, "AES_GCM").onFailure(Exception("boom"))
    assertNull(reported.result)
    assertFalse(resetting.preferences.contains("k"))
    assertEquals("AES", resetting.preferences.getString(SecureStorage.STORAGE_CIPHER_MARKER, null))
    val failed = Outcome()
    MultiTaskHandler(storage(), failed, algorithms, "AES_GCM").onFailure(Exception("boom"))
    // Without reset, the failure is reported, and its message names the target algorithm.
    assertTrue(failed.error!!.message!!.contains("(AES_GCM)"))
  }

  @Test
  fun biometricMigrationReencrypts() {
    val old = KeyLocation("old")
    // The empty map shows that cleanup still runs when there is nothing to re-encrypt.
    for (data in listOf(hashMapOf("a" to "1", "b" to "2"), HashMap())) {
      val storage = storage()
      storage.preferences.edit().putString("backup", "saved").commit()
      // Prepares a GCM cipher at the old location; after migration, that location's preferences
      // must no longer hold "old".
      CipherType.AES_GCM_NoPadding.factory.create(context, old).getCipher(context)
      val done = Outcome()
      val session = MigrationSession(done, storage, algorithms, storage.preferences, "backup")
      // Each value is encrypted with the given CBC cipher and stored under its own key, which the
      // next line checks by decrypting.
      MultiTaskHandler(23, cbc(Cipher.ENCRYPT_MODE), data, StorageCipher(null, old), session).onSuccess(null)
      for ((key, value) in data) assertEquals(value, decrypt(storage.preferences.getString(key, null)))
      assertFalse(storage.preferences.contains("backup"))
      // The key cipher marker records the first algorithm of the set.
      assertEquals("RSA", storage.preferences.getString(SecureStorage.KEY_CIPHER_MARKER, null))
      assertFalse(context.getSharedPreferences(old.preferencesName(), 0).contains("old"))
      assertTrue(storage.storageCipher != null && done.result == null)
    }
    val cancelled = Outcome()
    // A failure during migration is reported as a cancellation even when the other arguments are
    // null.
    MultiTaskHandler(23, null, null, null, MigrationSession(cancelled, storage(), algorithms, storage().preferences, "backup")).onFailure(Exception())
    assertTrue(cancelled.error!!.message!!.startsWith("Migration cancelled"))
  }

  @Test
  fun encryptedWrite() {
    val written = Outcome()
    // Reading through a new storage instance shows that the encrypted value reached the shared
    // preferences.
    MultiTaskHandler(24, "k", "value", written, storage()).onSuccess(StorageCipher(cbc(Cipher.ENCRYPT_MODE), location))
    assertEquals("value", decrypt(storage().preferences.getString("k", null)))
    val retried = Outcome(throwOnce = true)
    // The callback throws on its first success. With reset on, the write still lands and null
    // arrives on a second call.
    MultiTaskHandler(24, "k", "again", retried, storage(true)).onSuccess(StorageCipher(cbc(Cipher.ENCRYPT_MODE), location))
    assertNull(retried.result)
    assertEquals("again", decrypt(storage().preferences.getString("k", null)))
    val failed = Outcome(throwOnce = true)
    MultiTaskHandler(24, "k", "third", failed, storage()).onSuccess(StorageCipher(cbc(Cipher.ENCRYPT_MODE), location))
    // Without reset, the callback's own exception is passed to onFailure.
    assertEquals("once", failed.error!!.message)
  }

  @Test
  fun appKeyRelocation() {
    val keyBytes = ByteArray(32) { 7 }
    val keys = context.getSharedPreferences(location.preferencesName(), 0)
    // The 32-byte app key is stored CBC-encrypted under appKey in the location's key preferences.
    keys.edit().putString(appKey, Base64.encodeToString(cbc(Cipher.ENCRYPT_MODE).doFinal(keyBytes), 0)).commit()
    val done = Outcome()
    MultiTaskHandler(25, location, cbc(Cipher.DECRYPT_MODE), CallbackHolder(done, null, null, 0, false), storage()).onSuccess(null)
    // The handler reports a new cipher. Its IV, together with the AES key saved under the location
    // alias, must decrypt the re-stored app key using GCM with a 128-bit tag.
    val newCipher = done.result as Cipher
    val aesKey = SecretKeySpec(Base64.decode(keys.getString(location.alias(), null), 0), "AES")
    val moved = Cipher.getInstance("AES/GCM/NoPadding").apply { init(Cipher.DECRYPT_MODE, aesKey, GCMParameterSpec(128, newCipher.iv)) }
    assertArrayEquals(keyBytes, moved.doFinal(Base64.decode(keys.getString(appKey, null), 0)))
    val missing = Outcome()
    MultiTaskHandler(25, KeyLocation("none"), cbc(Cipher.DECRYPT_MODE), CallbackHolder(missing, null, null, 0, false), storage()).onSuccess(null)
    // A location with no stored app key yields this error instead of a cipher.
    assertEquals("No biometric app key found to recover", missing.error!!.message)
  }
}
