/*
 * Holds a user's saved profile, per-provider entries and metadata, and caches one storage-crypto
 * helper per name. It also adapts a token task into a backend call. StoredUser's optional parts
 * start as null and are filled in afterwards, and outside code can replace multiFactors only
 * through setMultiFactorInfo. StorageCryptoHelper instances live in a synchronized map keyed by
 * name, so every request for a name after the first returns the same helper.
 */
package authinternal

import android.content.Context
import auth.MultiFactorInfo
import com.google.android.gms.internal.firebase_auth_api.KeysetManager
import com.google.android.gms.internal.firebase_auth_api.w1_2
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task
import firebase.AppInstance

class StoredUserInfo(
  @JvmField val userId: String,
  @JvmField val providerId: String,
  @JvmField val email: String,
  @JvmField val phoneNumber: String,
  @JvmField val displayName: String,
  @JvmField val photoUrl: String,
  @JvmField val isEmailVerified: Boolean,
  @JvmField val rawUserInfo: String
)

class StoredUserMetadata(@JvmField val lastSignInTimestamp: Long, @JvmField val creationTimestamp: Long)

class StoredUser(@JvmField val app: AppInstance, @JvmField val userInfos: List<StoredUserInfo>) {
  var tokenState: w1_2? = null
  var anonymous: Boolean? = null
  var version: String? = null
  var metadata: StoredUserMetadata? = null
  var passkeyInfo: List<Any?>? = null
  /**
   * The private setter leaves setMultiFactorInfo as the only way to replace this list from
   * outside.
   */
  var multiFactors: List<MultiFactorInfo?>? = null
    private set

  fun setMultiFactorInfo(list: List<MultiFactorInfo?>) {
    multiFactors = list
  }
}

class StorageCryptoHelper private constructor(context: Context, name: String) {
  /** Null when the keyset cannot be set up. */
  @JvmField val keysetManager: KeysetManager? = try {
    // Any exception while building the keyset manager leaves this field null, so readers must
    // check it before use.
    KeysetManager(context, name)
  } catch (e: Exception) {
    null
  }

  companion object {
    private val helpers = HashMap<String, StorageCryptoHelper>()

    @Synchronized
    fun getInstance(context: Context, name: String) = helpers.getOrPut(name) { StorageCryptoHelper(context, name) }
  }
}

/** Runs [call], the original backend call, with the reCAPTCHA token that its task holds. */
class RecaptchaTaskContinuation(private val call: (String) -> Task<Any?>) : Continuation<String, Task<Any?>> {
  /**
   * task.result throws if the token fetch failed, so such a failure comes out of then and call
   * never runs.
   */
  override fun then(task: Task<String>) = call(task.result)
}
