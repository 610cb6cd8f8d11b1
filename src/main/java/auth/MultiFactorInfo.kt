/*
 * Plain holders for auth errors, second-factor assertions, enrolled factors and passkeys. They
 * also include a token helper whose fetchToken returns an already completed Task. That task holds
 * the action joined to a random UUID, so no two calls give the same token.
 */
package auth

import com.google.android.gms.internal.firebase_auth_api.N1_2
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.recaptcha.RecaptchaAction
import firebase.AppInstance
import com.google.firebase.auth.FirebaseAuth
import java.util.UUID
import org.json.JSONObject

class AuthException(@JvmField val errorCode: String, message: String?) : Exception(message)

class MultiFactorAssertion(@JvmField val factorId: String)

open class MultiFactorInfo(@JvmField val uid: String, @JvmField val displayName: String, @JvmField val enrollmentTimestamp: Long)

/**
 * Takes the timestamp first, unlike its parent and TotpMultiFactorInfo, and passes it on in the
 * parent's order.
 */
class PhoneMultiFactorInfo(enrollmentTimestamp: Long, uid: String, displayName: String, @JvmField val phoneNumber: String) :
  MultiFactorInfo(uid, displayName, enrollmentTimestamp)

class TotpMultiFactorInfo(uid: String, displayName: String, enrollmentTimestamp: Long, @JvmField val totpInfo: N1_2) :
  MultiFactorInfo(uid, displayName, enrollmentTimestamp)

class PasskeyInfo(@JvmField val name: String, @JvmField val credentialId: String) {
  companion object {
    /**
     * optString gives an empty string instead of throwing or returning null when a field is
     * absent.
     */
    fun fromJson(json: JSONObject) = PasskeyInfo(json.optString("name"), json.optString("credentialId"))
  }
}

/**
 * Stand-in for reCAPTCHA Enterprise, a service that can't be had here: each fetch gives a new
 * token for the action.
 */
class RecaptchaHelper(app: AppInstance, auth: FirebaseAuth) {
  /**
   * The task is already complete, so continuations on it run without waiting.
   */
  fun fetchToken(tenantId: String?, forceRefresh: Boolean, action: RecaptchaAction?): Task<String> =
    Tasks.forResult("$action:${UUID.randomUUID()}")
}
