/*
 * Robolectric tests for MultiTaskHandler as the saved-user store named "test". It rebuilds a user
 * object from saved JSON, returns null for JSON it cannot read, and stores preferences encrypted
 * behind an "ENCRYPTED:" prefix.
 */
package app.bridge

import android.content.Context
import android.util.Base64
import auth.PasskeyInfo
import auth.PhoneMultiFactorInfo
import auth.TotpMultiFactorInfo
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StoredUserTest {
  private val context: Context = RuntimeEnvironment.getApplication()
  private val store = MultiTaskHandler(context, "test")
  /**
   * Opens the preferences file the store is expected to write, so the raw stored values can be
   * inspected.
   */
  private val preferences = context.getSharedPreferences("com.google.firebase.auth.api.Store.test", 0)

  private fun info(provider: String) = JSONObject().put("userId", "u1").put("providerId", provider).toString()

  /**
   * Nested entries are JSON strings rather than objects. The default factor is a complete phone
   * factor, and a TOTP factor and one passkey are always added.
   */
  private fun user(factor: JSONObject = JSONObject().put("factorIdKey", "phone").put("enrollmentTimestamp", 5).put("phoneNumber", "+1")) =
    JSONObject()
      .put("cachedTokenState", JSONObject().put("access_token", "token").toString())
      .put("applicationName", "app1")
      .put("anonymous", false)
      .put("version", "3")
      .put("userInfos", JSONArray().put(info("password")).put(info("phone")))
      .put("userMetadata", JSONObject().put("lastSignInTimestamp", 2L).put("creationTimestamp", 1L))
      .put("userMultiFactorInfo", JSONArray().put(factor.toString())
        .put(JSONObject().put("factorIdKey", "totp").put("enrollmentTimestamp", 6).put("uid", "f2").put("totpInfo", JSONObject()).toString()))
      .put("passkeyInfo", JSONArray().put(JSONObject().put("name", "key").put("credentialId", "c1").toString()))

  @Test
  fun restoresSavedUser() {
    val user = store.parseUserFromJson(user())!!
    // The access token from the cached token state ends up as the token state's b.
    assertEquals("token", user.tokenState!!.b)
    assertEquals("app1", user.app.name)
    assertEquals(false, user.anonymous)
    assertEquals("3", user.version)
    // Provider infos keep their saved order.
    assertEquals(listOf("password", "phone"), user.userInfos.map { it.providerId })
    assertEquals(1L, user.metadata!!.creationTimestamp)
    assertEquals("+1", (user.multiFactors!![0] as PhoneMultiFactorInfo).phoneNumber)
    assertEquals("f2", (user.multiFactors!![1] as TotpMultiFactorInfo).uid)
    assertEquals("c1", (user.passkeyInfo!![0] as PasskeyInfo).credentialId)
    // A user saved without a version is read as version "2".
    assertEquals("2", store.parseUserFromJson(user().apply { remove("version") })!!.version)
  }

  @Test
  fun unreadableUserGivesNull() {
    // Each of these three yields null for the whole user: no provider infos, an info that is not
    // valid JSON, and a phone factor missing its timestamp and number.
    assertNull(store.parseUserFromJson(user().put("userInfos", JSONArray())))
    assertNull(store.parseUserFromJson(user().put("userInfos", JSONArray().put("{not json"))))
    assertNull(store.parseUserFromJson(user(JSONObject().put("factorIdKey", "phone"))))
  }

  @Test
  fun encryptedPreferences() {
    store.writeEncryptedPreference("secret", "value")
    val stored = preferences.getString("secret", null)!!
    assertTrue(stored.startsWith("ENCRYPTED:"))
    // The plaintext must not appear in the stored string.
    assertFalse(stored.contains("value"))
    // A second store with the same name reads the value back, so the key outlives a single
    // instance.
    assertEquals("value", MultiTaskHandler(context, "test").readEncryptedPreference("secret"))
    preferences.edit().putString("plain", "text").putString("damaged", "ENCRYPTED:" + Base64.encodeToString(ByteArray(40), 0)).commit()
    // Values without the prefix are returned unchanged.
    assertEquals("text", store.readEncryptedPreference("plain"))
    // A prefixed value that fails to decrypt yields null rather than an exception.
    assertNull(store.readEncryptedPreference("damaged"))
  }
}
