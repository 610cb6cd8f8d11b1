package tasks

import android.content.Context
import android.util.Base64
import app.bridge.MultiTaskHandler
import javax.crypto.Cipher
import securestorage.KeyLocation
import securestorage.SecureStorage
import securestorage.StorageCallback

/**
 * Holds [first]: a provided value, or the callback that it hands results on to. Kind 29 finishes
 * an app key's relocation: [first] the relocating handler, [second] the new Cipher, [third] the key.
 */
class CallbackHolder(@JvmField val first: Any?, @JvmField val second: Any?, @JvmField val third: Any?, @JvmField val kind: Int, unused: Boolean) :
  StorageCallback {
  fun get() = first

  /**
   * Kind 29 reports to the third of its handler; every other kind reports to first.
   */
  private fun callback() = (if (kind == 29) (first as MultiTaskHandler).third else first) as StorageCallback

  override fun onSuccess(result: Any?) {
    if (kind == 29) {
      try {
        val handler = first as MultiTaskHandler
        val location = handler.first as KeyLocation
        // The key is encrypted with the new cipher and stored as Base64 in the location's own
        // preferences.
        val encrypted = (second as Cipher).doFinal(third as ByteArray)
        (handler.fourth as SecureStorage).context.getSharedPreferences(location.preferencesName(), Context.MODE_PRIVATE).edit()
          .putString("BVGhpcyBpcyB0aGUga2V5IGZvciBhIHNlY3VyZSBzdG9yYWdlIEFFUyBLZXkK", Base64.encodeToString(encrypted, Base64.DEFAULT)).apply()
      } catch (e: Exception) {
        // If encrypting or storing fails, only the failure is reported, never success.
        return callback().onFailure(e)
      }
    }
    // Other kinds pass the result straight through.
    callback().onSuccess(result)
  }

  override fun onFailure(exception: Exception) = callback().onFailure(exception)
}
