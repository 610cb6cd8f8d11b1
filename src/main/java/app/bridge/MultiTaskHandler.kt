/*
 * Packs many unrelated behaviours into one class: an integer kind, fixed at construction, decides
 * how the four untyped slots first to fourth are read. Each method casts the slots to the types
 * its own behaviour needs, so calling a method on an instance built for another kind throws a cast
 * or null error. The secondary constructors lay the slots out for a given behaviour, for example
 * kind 5 for the reCAPTCHA wrapper, 7 for encrypted SharedPreferences, 11 for one-time init tasks
 * and 22 for storage migration. Interface callbacks such as then, onSuccess, onFailure and j
 * switch on kind to pick a branch, and some branches build a further MultiTaskHandler (kind 6) to
 * continue a task chain. Builder-style setters fill slots that a build method later validates and
 * turns into its result.
 */
package app.bridge

import algorithms.AlgorithmSet

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Parcel
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.LocaleSpan
import android.text.style.TtsSpan
import android.text.style.URLSpan
import android.util.Base64
import android.util.Log

import androidx.fragment.app.U
import androidx.fragment.app.Y
import androidx.fragment.app.u_2

import auth.AuthException
import auth.MultiFactorAssertion
import auth.MultiFactorInfo
import auth.PasskeyInfo
import auth.PhoneMultiFactorInfo
import auth.RecaptchaHelper
import auth.TotpMultiFactorInfo

import authinternal.RecaptchaTaskContinuation
import authinternal.StorageCryptoHelper
import authinternal.StoredUser
import authinternal.StoredUserInfo
import authinternal.StoredUserMetadata

import callbacks.BackgroundHandle

import channel.CallHandler
import channel.CallResult
import channel.ChannelInvoker
import channel.MessageCodec
import channel.MessageHandler
import channel.Messenger
import channel.MethodCall
import channel.Reply
import channel.ReplyAdapter

import cipher.CipherType
import cipher.StorageCipher

import com.google.android.gms.internal.firebase_auth_api.A3
import com.google.android.gms.internal.firebase_auth_api.D3
import com.google.android.gms.internal.firebase_auth_api.D4
import com.google.android.gms.internal.firebase_auth_api.E4
import com.google.android.gms.internal.firebase_auth_api.E5
import com.google.android.gms.internal.firebase_auth_api.F4
import com.google.android.gms.internal.firebase_auth_api.G0_2
import com.google.android.gms.internal.firebase_auth_api.G3
import com.google.android.gms.internal.firebase_auth_api.G4
import com.google.android.gms.internal.firebase_auth_api.N1_2
import com.google.android.gms.internal.firebase_auth_api.O0_2
import com.google.android.gms.internal.firebase_auth_api.Q0_2
import com.google.android.gms.internal.firebase_auth_api.S0_2
import com.google.android.gms.internal.firebase_auth_api.T1_2
import com.google.android.gms.internal.firebase_auth_api.U2_2
import com.google.android.gms.internal.firebase_auth_api.X0_2
import com.google.android.gms.internal.firebase_auth_api.X5
import com.google.android.gms.internal.firebase_auth_api.Z2_2
import com.google.android.gms.internal.firebase_auth_api.d0_2
import com.google.android.gms.internal.firebase_auth_api.f6
import com.google.android.gms.internal.firebase_auth_api.g6
import com.google.android.gms.internal.firebase_auth_api.i0_2
import com.google.android.gms.internal.firebase_auth_api.i1_2
import com.google.android.gms.internal.firebase_auth_api.j0_2
import com.google.android.gms.internal.firebase_auth_api.k1_2
import com.google.android.gms.internal.firebase_auth_api.r3
import com.google.android.gms.internal.firebase_auth_api.w1_2
import com.google.android.gms.internal.firebase_auth_api.x3
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.recaptcha.RecaptchaAction
import com.google.firebase.auth.FirebaseAuth

import common.Checks
import common.TaskQueue

import convert.Converters

import core.AppUtils

import coroutines.CompletableResultImpl
import coroutines.CompletableResults

import datastore.InitTasksBlock
import datastore.StoreCore
import datastore.StoreState

import engine.EngineHandle

import enums.Ordinals

import firebase.AppInstance

import guard.SyncGuard

import inject.InstanceProvider
import inject.ValueProvider

import io.flutter.embedding.engine.FlutterJNI
import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingBackgroundService

import java.io.File
import java.io.Serializable
import java.net.URL
import java.nio.charset.StandardCharsets
import java.security.GeneralSecurityException
import java.security.InvalidAlgorithmParameterException
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

import javax.crypto.Cipher

import loader.LibraryHelper

import maps.SmallMap

import messaging.LatchReply

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import plugin.PendingCall
import plugin.ResultWrapper
import plugin.WriteCallback

import replies.HandlerAdapter

import results.ResultChecks

import scheduler.WorkScheduler
import scheduler.WorkStarter

import securestorage.KeyLocation
import securestorage.MigrationSession
import securestorage.SecureStorage
import securestorage.StorageCallback

import storage.EventStore

import sync.SimpleMutex

import tasks.CallbackHolder

import transport.BackendRequest

/**
 * Multi-purpose handler; [kind] selects which of the behaviours below applies
 * and how the four slots [first]..[fourth] are interpreted.
 */
class MultiTaskHandler(
  @JvmField val kind: Int,
  @JvmField var first: Any?,
  @JvmField var second: Any?,
  @JvmField var third: Any?,
  @JvmField var fourth: Any?
) : Continuation<Any?, Task<Any?>>, CallHandler, ValueProvider, X0_2, StorageCallback {
  /**
   * Pre-fills slots for kinds whose methods expect ready collections or defaults. Kind 2 gets a
   * set and two LibraryHelper instances, and 9 gets two false flags. Kind 12 gets a list for
   * addFragment, a map for the active-fragment methods and a map for putBundle. Kind 19 gets four
   * empty maps, and kinds 16, 17 and 20 get a preset Z2_2 in fourth. Kind 15 leaves fourth null.
   * Every other kind, including the singleton kind 0, gets an empty ArrayDeque in fourth.
   */
  constructor(kind: Int) : this(kind, null, null, null, null) {
    when (kind) {
      2 -> {
        this.first = HashSet<Any?>()
        this.second = LibraryHelper(9)
        this.third = LibraryHelper(8)
      }

      9 -> {
        this.first = AtomicBoolean(false)
        this.second = AtomicBoolean(false)
      }

      12 -> {
        this.first = ArrayList<Any?>()
        this.second = HashMap<Any?, Any?>()
        this.third = HashMap<Any?, Any?>()
      }

      15 -> {
        this.fourth = null
      }

      16 -> {
        this.fourth = Z2_2.F
      }

      17 -> {
        this.fourth = Z2_2.I
      }

      19 -> {
        this.first = HashMap<Any?, Any?>()
        this.second = HashMap<Any?, Any?>()
        this.third = HashMap<Any?, Any?>()
        this.fourth = HashMap<Any?, Any?>()
      }

      20 -> {
        this.fourth = Z2_2.u0
      }

      else -> {
        this.fourth = java.util.ArrayDeque<Any?>()
      }
    }
  }
  /**
   * Leaves all four slots null and skips the per-kind defaults of the single-argument constructor;
   * the Boolean only selects this overload.
   */
  constructor(kind: Int, unused: Boolean) : this(kind, null, null, null, null)
  /**
   * Maps the arguments into the kind 5 layout that then reads: first tenantId, second action,
   * third auth, fourth continuation.
   */
  constructor(
    action: RecaptchaAction?,
    auth: FirebaseAuth?,
    tenantId: String?,
    continuation: RecaptchaTaskContinuation?
  ) : this(5, tenantId, action, auth, continuation)
  
  /**
   * Takes the slot values in a rotated order, fourth before first, so callers must pass them in
   * this order and not in declaration order; the Boolean only selects this overload.
   */
  constructor(fourth: Any?, first: Any?, second: Any?, third: Any?, kind: Int, unused: Boolean) : this(kind, first, second, third, fourth)
  
  /**
   * Kind 7 layout used by readEncryptedPreference, writeEncryptedPreference and parseUserFromJson.
   * First is the store name and second the application context. Third is the private
   * SharedPreferences file whose name ends with that store name. Fourth is a J_2 whose b field
   * parseUserFromJson casts to String and uses as its Log.wtf tag. The argument checks run before
   * any preference file is opened.
   */
  constructor(context: Context, name: String) : this(7, name, null, null, null) {
    Checks.checkNotNull(context)
    Checks.checkNotEmpty(name)
    val applicationContext = context.applicationContext
    this.second = applicationContext
    this.third = applicationContext.getSharedPreferences("com.google.firebase.auth.api.Store.$name", Context.MODE_PRIVATE)
    this.fourth = com.google.android.gms.common.api.internal.J_2("StorageHelpers")
  }
  
  /**
   * Kind 13 layout that j reads: first tenantId, second assertion, third callback, fourth
   * apiClient.
   */
  constructor(apiClient: d0_2, assertion: MultiFactorAssertion?, tenantId: String?, callback: G0_2?) : this(13, tenantId, assertion, callback, apiClient)
  /**
   * Kind 14 layout, handled by the else branch of j: first tenantId, second enrollmentId, third
   * callback, fourth apiClient.
   */
  constructor(apiClient: d0_2, tenantId: String?, enrollmentId: String?, callback: G0_2?) : this(14, tenantId, enrollmentId, callback, apiClient)
  /**
   * Copies each of the source's four maps into a new HashMap, so later puts on this handler's maps
   * do not change the source's maps.
   */
  constructor(source: X5) : this(19, HashMap(source.a), HashMap(source.b), HashMap(source.c), HashMap(source.d))
  /**
   * Kind 11 layout for runInitTasksIfNeeded: first a mutex, second a completion marker, third a
   * snapshot of initTasksList taken with toList so later changes to the caller's list are not
   * seen, fourth the store.
   */
  constructor(store: StoreCore?, initTasksList: List<*>) : this(11, null, null, null, store) {
    this.first = SimpleMutex()
    this.second = CompletableResults.create()
    this.third = initTasksList.toList()
  }
  /**
   * Kind 4 layout: first label, second url, third request, fourth text.
   */
  constructor(url: URL?, request: BackendRequest?, text: String?, label: String?) : this(4, label, url, request, text)
  /**
   * Kind 1 layout, which does not follow argument order: first name, second imagePaths, third
   * pendingCall, fourth path.
   */
  constructor(name: String?, imagePaths: Array<String>?, path: String?, pendingCall: PendingCall?) : this(1, name, imagePaths, pendingCall, path)
  /**
   * Kind 22 layout that onSuccess and onFailure read: first the new algorithm name, which appears
   * only in the failure message, second the callback, third the algorithm set, fourth the storage.
   */
  constructor(storage: SecureStorage?, callback: StorageCallback?, algorithms: AlgorithmSet?, newAlgorithm: String?) : this(22, newAlgorithm, callback, algorithms, storage)

  fun setSecond(i: Int) {
    this.second = i
  }
  companion object {
    @JvmField
    var instance: MultiTaskHandler? = null

    @JvmStatic
    @Synchronized
    fun getInstance(): MultiTaskHandler {
      if (instance == null) {
        instance = MultiTaskHandler(0)
      }
      return instance!!
    }
  }

  /**
   * Checks in order that the parameters in first and both keys (second for AES, third for HMAC)
   * are set. It then checks that each key's byte length, read from the i0_2 in its b field, equals
   * the size the parameters give (a for AES, b for HMAC). Finally, an ID requirement in fourth
   * must be present exactly when parameters.a() is true. Example: parameters.a of 32 with a
   * 16-byte AES key throws the AES size mismatch before the ID checks run.
   */
  @kotlin.jvm.Throws(GeneralSecurityException::class)
  fun buildAesCtrHmacParameters(): x3 {
    val parameters = first as A3? ?: throw GeneralSecurityException("Cannot build without parameters")
    val aesKey = second as d0_2?
    if (aesKey != null) {
      val hmacKey = third as d0_2?
      if (hmacKey != null) {
        if (parameters.a != (aesKey.b as i0_2).a.size) throw GeneralSecurityException("AES key size mismatch")
        if (parameters.b != (hmacKey.b as i0_2).a.size) throw GeneralSecurityException("HMAC key size mismatch")
        if (parameters.a() && fourth as Int? == null) throw GeneralSecurityException("Cannot create key without ID requirement with parameters with ID requirement")
        if (!parameters.a() && fourth as Int? != null) throw GeneralSecurityException("Cannot create key with ID requirement with parameters without ID requirement")
        // Variant C yields E5.a with no ID, while B and A derive the i0_2 from fourth. Any other
        // variant throws IllegalStateException, not GeneralSecurityException.
        val createParameters: i0_2 = when (parameters.e) {
          Z2_2.C -> E5.a
          Z2_2.B -> E5.a(fourth as Int?)
          Z2_2.A -> E5.b(fourth as Int?)
          else -> throw IllegalStateException("Unknown AesCtrHmacAeadParameters.Variant: ${parameters.e}")
        }
        return x3(parameters, aesKey, hmacKey, createParameters, fourth as Int?)
      }
    }
    // Reached when either key slot is null, whichever one is missing.
    throw GeneralSecurityException("Cannot build without key material")
  }

  /**
   * Requires key size (first), IV size (second) and tag size (third) to be set. Only the key size,
   * the IV size and the variant in fourth go into D3. The tag size is checked for presence only,
   * and a null variant is passed on as it is.
   */
  @kotlin.jvm.Throws(GeneralSecurityException::class)
  fun buildAesGcmParameters(): D3 {
    val keySize = first as Int? ?: throw GeneralSecurityException("Key size is not set")
    if (second as Int? == null) throw GeneralSecurityException("IV size is not set")
    if (third as Int? == null) throw GeneralSecurityException("Tag size is not set")
    return D3(keySize, second as Int, fourth as Z2_2?)
  }

  /**
   * Runs the same three presence checks as buildAesGcmParameters, but G3 receives only the key
   * size and the variant in fourth.
   */
  @kotlin.jvm.Throws(GeneralSecurityException::class)
  fun buildAesGcmKeyParameters(): G3 {
    val keySize = first as Int? ?: throw GeneralSecurityException("Key size is not set")
    if (second as Int? == null) throw GeneralSecurityException("IV size is not set")
    if (third as Int? == null) throw GeneralSecurityException("Tag size is not set")
    return G3(keySize, fourth as Z2_2?)
  }

  /**
   * All four slots must be set (KEM, KDF, AEAD, variant), checked in that order so the first
   * missing one names the error. One combination is refused after that: KEM F4.h with any KDF
   * other than E4.d, which the message ties to X-Wing and SHA256.
   */
  @kotlin.jvm.Throws(GeneralSecurityException::class)
  fun buildHpkeParameters(): G4 {
    val kem = first as F4? ?: throw GeneralSecurityException("HPKE KEM parameter is not set")
    if (second as E4? == null) throw GeneralSecurityException("HPKE KDF parameter is not set")
    if (third as D4? == null) throw GeneralSecurityException("HPKE AEAD parameter is not set")
    if (fourth as Z2_2? == null) throw GeneralSecurityException("HPKE variant is not set")
    if (kem == F4.h && second as E4 != E4.d) {
      throw GeneralSecurityException("Only SHA256 KDF is supported with X-Wing KEM")
    }
    return G4(first as F4, second as E4, third as D4, fourth as Z2_2)
  }

  /**
   * Requires a key size of at least 16 bytes and a tag size of at least 10, then caps the tag size
   * by hash type: 20 for f6.b, 28 for c, 32 for d, 48 for e and 64 for f. Example: tag size 32
   * passes with f6.e because 32 is at most 48, but throws with f6.b because 32 exceeds 20. A short
   * key throws InvalidAlgorithmParameterException and every other failure throws
   * GeneralSecurityException. The variant in fourth may be null.
   */
  @kotlin.jvm.Throws(GeneralSecurityException::class)
  fun buildHmacParameters(): g6 {
    val keySize = first as Int? ?: throw GeneralSecurityException("key size is not set")
    if (second as Int? == null) throw GeneralSecurityException("tag size is not set")
    if (third as f6? == null) throw GeneralSecurityException("hash type is not set")
    if (keySize < 16) {
      throw InvalidAlgorithmParameterException(java.lang.String.format("Invalid key size in bytes %d; must be at least 16 bytes", keySize))
    }
    if ((second as Int) < 10) {
      throw GeneralSecurityException(java.lang.String.format("Invalid tag size in bytes %d; must be at least 10 bytes", second as Int?))
    }
    when (third as f6) {
      f6.b -> if (second as Int > 20) {
        throw GeneralSecurityException(java.lang.String.format("Invalid tag size in bytes %d; can be at most 20 bytes for SHA1", second as Int?))
      }

      f6.c -> if (second as Int > 28) {
        throw GeneralSecurityException(java.lang.String.format("Invalid tag size in bytes %d; can be at most 28 bytes for SHA224", second as Int?))
      }

      f6.d -> if (second as Int > 32) {
        throw GeneralSecurityException(java.lang.String.format("Invalid tag size in bytes %d; can be at most 32 bytes for SHA256", second as Int?))
      }

      f6.e -> if (second as Int > 48) {
        throw GeneralSecurityException(java.lang.String.format("Invalid tag size in bytes %d; can be at most 48 bytes for SHA384", second as Int?))
      }

      f6.f -> if (second as Int > 64) {
        throw GeneralSecurityException(java.lang.String.format("Invalid tag size in bytes %d; can be at most 64 bytes for SHA512", second as Int?))
      }

      else -> throw GeneralSecurityException("unknown hash type; must be SHA256, SHA384 or SHA512")
    }
    return g6(first as Int, second as Int, fourth as Z2_2?, third as f6)
  }

  /**
   * Rebuilds a StoredUser from JSON held by a kind 7 handler. cachedTokenState, applicationName,
   * anonymous and userInfos are required, and a missing one throws JSONException, which the outer
   * catch turns into a logged null. Each element of userInfos, userMultiFactorInfo and passkeyInfo
   * is read with getString and parsed again as its own JSONObject.
   */
  fun parseUserFromJson(args: JSONObject): StoredUser? {
    try {
      val cachedTokenState: String = args.getString("cachedTokenState")
      val applicationName: String = args.getString("applicationName")
      val anonymous: Boolean = args.getBoolean("anonymous")
      // Version defaults to "2" when the key is missing.
      val version = args.optString("version", null) ?: "2"
      val userInfosJson: JSONArray = args.getJSONArray("userInfos")
      val length = userInfosJson.length()
      // An empty userInfos array returns null before AppInstance is looked up.
      if (length == 0) {
        return null
      }
      val userInfos = ArrayList<StoredUserInfo>(length)
      var i = 0
      while (i < length) {
        val userInfoJson = userInfosJson.getString(i)
        val userInfo: StoredUserInfo
        try {
          val userInfoJsonObject = JSONObject(userInfoJson)
          userInfo = StoredUserInfo(
            userInfoJsonObject.optString("userId"),
            userInfoJsonObject.optString("providerId"),
            userInfoJsonObject.optString("email"),
            userInfoJsonObject.optString("phoneNumber"),
            userInfoJsonObject.optString("displayName"),
            userInfoJsonObject.optString("photoUrl"),
            userInfoJsonObject.optBoolean("isEmailVerified"),
            userInfoJsonObject.optString("rawUserInfo")
          )
        } catch (e: JSONException) {
          // A malformed entry is rethrown as j0_2, which the outer catch also treats as a parse
          // failure and maps to null.
          Log.d("DefaultAuthUserInfo", "Failed to unpack UserInfo from JSON")
          throw j0_2(e)
        }
        userInfos.add(userInfo)
        i += 1
      }
      val app = AppInstance.getInstance(applicationName)
      val user = StoredUser(app, userInfos)
      // An empty token state leaves tokenState unset instead of parsing it.
      if (!TextUtils.isEmpty(cachedTokenState)) {
        user.tokenState = w1_2.i(cachedTokenState)
      }
      // Only a false anonymous flag is written; a true flag leaves the field as StoredUser set it.
      if (!anonymous) {
        user.anonymous = false
      }
      user.version = version
      // Metadata is optional. If either timestamp is missing, the JSONException is swallowed and
      // metadata stays unset without failing the whole user.
      if (args.has("userMetadata")) {
        val metadataJson: JSONObject? = args.getJSONObject("userMetadata")
        val metadata: StoredUserMetadata? = if (metadataJson != null) {
          try {
            StoredUserMetadata(
              metadataJson.getLong("lastSignInTimestamp"),
              metadataJson.getLong("creationTimestamp")
            )
          } catch (unused: JSONException) {
            null
          }
        } else {
          null
        }
        if (metadata != null) {
          user.metadata = metadata
        }
      }
      // Factors are told apart by factorIdKey. Phone and totp factors need enrollmentTimestamp,
      // and totp also needs totpInfo; a missing one throws IllegalArgumentException, which the
      // outer catch maps to null. Any other id adds a null element, so the list keeps one element
      // per JSON entry.
      if (args.has("userMultiFactorInfo")) {
        val factorsJson: JSONArray? = args.getJSONArray("userMultiFactorInfo")
        if (factorsJson != null) {
          val factors = ArrayList<MultiFactorInfo?>()
          for (index in 0 until factorsJson.length()) {
            val factorJson = JSONObject(factorsJson.getString(index))
            val factorId = factorJson.optString("factorIdKey")
            val factor: MultiFactorInfo?
            if ("phone" == factorId) {
              if (!factorJson.has("enrollmentTimestamp")) {
                throw IllegalArgumentException("An enrollment timestamp in seconds of UTC time since Unix epoch is required to build a PhoneMultiFactorInfo instance.")
              }
              factor = PhoneMultiFactorInfo(
                factorJson.optLong("enrollmentTimestamp"),
                factorJson.optString("uid"),
                factorJson.optString("displayName"),
                factorJson.optString("phoneNumber")
              )
            } else if (factorId == "totp") {
              if (!factorJson.has("enrollmentTimestamp")) {
                throw IllegalArgumentException("An enrollment timestamp in seconds of UTC time since Unix epoch is required to build a TotpMultiFactorInfo instance.")
              }
              val enrollmentTimestamp = factorJson.optLong("enrollmentTimestamp")
              if (factorJson.opt("totpInfo") == null) {
                throw IllegalArgumentException("A totpInfo is required to build a TotpMultiFactorInfo instance.")
              }
              val totpInfo = N1_2()
              factor = TotpMultiFactorInfo(
                factorJson.optString("uid"),
                factorJson.optString("displayName"),
                enrollmentTimestamp,
                totpInfo
              )
            } else {
              factor = null
            }
            factors.add(factor)
          }
          user.setMultiFactorInfo(factors)
        }
      }
      // Each passkey element is a JSON string parsed into a JSONObject and handed to
      // PasskeyInfo.fromJson.
      if (args.has("passkeyInfo")) {
        val passkeysJson: JSONArray? = args.getJSONArray("passkeyInfo")
        if (passkeysJson != null) {
          val passkeys = ArrayList<Any?>()
          for (index in 0 until passkeysJson.length()) {
            passkeys.add(PasskeyInfo.fromJson(JSONObject(passkeysJson.getString(index))))
          }
          user.passkeyInfo = passkeys
        }
      }
      return user
    } catch (e: Exception) {
      // Only JSON, index, argument and j0_2 failures are logged under the tag held in fourth's b
      // field and turned into null; any other exception propagates to the caller.
      if (e is JSONException || e is ArrayIndexOutOfBoundsException || e is IllegalArgumentException || e is j0_2) {
        Log.wtf((fourth as com.google.android.gms.common.api.internal.J_2).b as String, e)
        return null
      }
      throw e
    }
  }

  /**
   * Returns a stored value without the ENCRYPTED: prefix unchanged. A prefixed value is decrypted
   * with the AEAD from the StorageCryptoHelper keyset for this store's name. A missing key returns
   * null, and so do a missing keyset manager and a decrypt or Base64 error, after logging. Callers
   * therefore cannot tell a missing value from one that failed to decrypt.
   */
  fun readEncryptedPreference(prefKey: String): String? {
    val storedValue = (third as SharedPreferences).getString(prefKey, null)
    if (storedValue != null) {
      if (storedValue.startsWith("ENCRYPTED:")) {
        val helper = StorageCryptoHelper.getInstance(second as Context, first as String)
        // The prefix ENCRYPTED: is 10 characters long, so substring(10) keeps only the Base64
        // text; for example, ENCRYPTED:xyz leaves xyz.
        val ciphertext = storedValue.substring(10)
        Checks.checkNotNull(ciphertext)
        val keysetManager = helper.keysetManager
        if (keysetManager != null) {
          // The try is an expression whose success path returns from inside the synchronized
          // block, so only a caught exception reaches the logging below.
          val error: Exception = try {
            // Holds the keyset manager's monitor while the primitive is fetched and used;
            // writeEncryptedPreference locks the manager it gets in the same way.
            synchronized(keysetManager) {
              val aead = keysetManager.w().c0(r3.a, U2_2::class.java) as U2_2
              val byteArray = Base64.decode(ciphertext, Base64.NO_WRAP)
              // Decryption passes null associated data, matching the null that
              // writeEncryptedPreference encrypts with.
              return String(aead.a(byteArray, null), StandardCharsets.UTF_8)
            }
          } catch (e: GeneralSecurityException) {
            e
          } catch (e: IllegalArgumentException) {
            e
          }
          Log.e("FirebearStorageCryptoHelper", "Exception encountered while decrypting bytes:\n" + error.message)
          return null
        }
        Log.e("FirebearStorageCryptoHelper", "KeysetManager failed to initialize - unable to decrypt data")
        return null
      }
      return storedValue
    }
    return null
  }

  /**
   * Encrypts value, encodes it as Base64 without line wraps and stores ENCRYPTED: plus that text,
   * the form readEncryptedPreference recognises. If the keyset manager is missing or encryption
   * throws GeneralSecurityException, encrypted stays null and nothing is written, so any old value
   * under prefKey remains. The write goes through apply, which commits asynchronously.
   */
  fun writeEncryptedPreference(prefKey: String, value: String) {
    var encrypted: String? = null
    val helper = StorageCryptoHelper.getInstance(second as Context, first as String)
    Checks.checkNotNull(value)
    helper.keysetManager?.let { keysetManager ->
      try {
        synchronized(keysetManager) {
          val aead = keysetManager.w().c0(r3.a, U2_2::class.java) as U2_2
          val bytes: ByteArray = value.toByteArray(StandardCharsets.UTF_8)
          encrypted = Base64.encodeToString(aead.b(bytes, null), Base64.NO_WRAP)
        }
      }
      catch (e: GeneralSecurityException) {
        Log.e("FirebearStorageCryptoHelper", "Exception encountered while encrypting bytes:\n" + e.message)
      }
    }
      ?: Log.e("FirebearStorageCryptoHelper", "KeysetManager failed to initialize - unable to encrypt data")
    encrypted?.let {
      (third as SharedPreferences).edit().putString(prefKey, "ENCRYPTED:".plus(it)).apply()
    }
  }

  /**
   * Throws IllegalStateException on a duplicate before taking the lock. It then appends while
   * holding the list's monitor, the same lock getAddedFragments takes to copy, and finally sets
   * the fragment's v flag.
   */
  fun addFragment(fragment: u_2) {
    val added: ArrayList<u_2> = first as ArrayList<u_2>
    if (added.contains(fragment)) {
      throw IllegalStateException("Fragment already added: $fragment")
    }
    synchronized(added) {
      added.add(fragment)
    }
    fragment.v = true
  }

  /**
   * Builds a SpannableString from the text in first, or returns null when there is none. For each
   * attribute in second, an Ordinals.ordinal result of 0 for its c adds a verbatim TtsSpan over
   * its a to b range, 1 adds a LocaleSpan from its language tag, and other values add nothing.
   * Then the URL in fourth and the locale in third, when non-empty, each span the whole text.
   * Example: text hello with locale fr gets one LocaleSpan from 0 to 5.
   */
  fun buildSpannableText(): SpannableString? {
    val text: String? = first as String?
    if (text == null) return null
    val spannableString: SpannableString = SpannableString(text)
    val attributes: List<io.flutter.view.l_2>? = second as List<io.flutter.view.l_2>?
    if (attributes != null) {
      for (span in attributes) {
        val type: Int = Ordinals.ordinal(span.c)
        if (type == 0) {
          spannableString.setSpan(TtsSpan.Builder<TtsSpan.Builder<*>>("android.type.verbatim").build(), span.a, span.b, 0)
        } else if (type == 1) {
          spannableString.setSpan(LocaleSpan(Locale.forLanguageTag((span as io.flutter.view.j_2).d)), span.a, span.b, 0)
        }
      }
    }
    val url: String? = fourth as String?
    if (url != null && url.isNotEmpty()) {
      spannableString.setSpan(URLSpan(url), 0, text.length, 0)
    }
    val locale: String? = third as String?
    if (locale != null && locale.isNotEmpty()) {
      spannableString.setSpan(LocaleSpan(Locale.forLanguageTag(locale)), 0, text.length, 0)
    }
    return spannableString
  }

  /**
   * With init tasks in third, the new state comes from running InitTasksBlock under the store's
   * lock. With none, it is read directly with readState(store, false). Either way the state is
   * pushed into store.state. runInitTasksIfNeeded is the guarded caller.
   */
  suspend fun runInitTasks() {
    val store = fourth as StoreCore
    val initTasks = third as List<*>?
    val state: StoreState
    if (initTasks != null && !initTasks.isEmpty()) {
      state = store.lock().withLock(InitTasksBlock(store, this, null)) as StoreState
    } else {
      state = StoreCore.readState(store, false)
    }
    store.state.update(state)
  }

  /**
   * When no background handle is set in fourth, only logs and returns. Otherwise it rebuilds the
   * message from the parcel bytes under the notification extra, converts it to a map and invokes
   * MessagingBackground#onMessage on the invoker in third. A given latch is wrapped in a
   * LatchReply and passed as the reply; without a latch the reply is null. Without the extra, only
   * an error is logged.
   */
  fun handleBackgroundMessage(intent: Intent, countDownLatch: CountDownLatch?) {
    if (fourth as BackgroundHandle? == null) {
      Log.i("FLTFireBGExecutor", "A background message could not be handled in Dart as no onBackgroundMessage handler has been registered.")
      return
    }
    val reply: LatchReply? = countDownLatch?.let { LatchReply(it) }
    val notificationBytes: ByteArray? = intent.getByteArrayExtra("notification")
    if (notificationBytes != null) {
      // The Parcel is recycled in finally, so the pooled object is returned even if unmarshalling
      // or conversion throws.
      val parcel: Parcel = Parcel.obtain()
      try {
        parcel.unmarshall(notificationBytes, 0, notificationBytes.size)
        // unmarshall leaves the read position at the end of the data, so it is reset to 0 before
        // CREATOR reads from the start.
        parcel.setDataPosition(0)
        val decodedRemoteMessage = Converters.remoteMessageToMap(ParcelableMessage.CREATOR.createFromParcel(parcel))
        val invoker = third as ChannelInvoker
        val arguments: java.util.AbstractMap<Any?, Any?> = SmallMap(0)
        // Reads the user callback handle from a fixed preferences file on every message; 0 is sent
        // when none was saved.
        arguments.put("userCallbackHandle", AppUtils.applicationContext.getSharedPreferences("io.flutter.firebase.messaging.callback", Context.MODE_PRIVATE).getLong("user_callback_handle", 0L))
        arguments.put("message", decodedRemoteMessage)
        invoker.invokeMethod("MessagingBackground#onMessage", arguments, reply)
      } finally { parcel.recycle() }
    } else {
      Log.e("FLTFireBGExecutor", "RemoteMessage byte array not found in Intent.")
    }
  }

  /**
   * Looks up who in the active map held in second. A missing key and a key left holding null both
   * give null.
   */
  fun findActiveFragment(who: String): u_2? {
    val stateManager: Y? = (second as HashMap<String, Y?>)[who]
    if (stateManager != null) return stateManager.c
    return null
  }

  /**
   * Visits each non-null entry. A fragment whose e equals who is returned; otherwise the search
   * goes depth first into the store reached through its F.c. The first match in map iteration
   * order wins.
   */
  fun findFragmentRecursively(who: String): u_2? {
    for (stateManager in (second as HashMap<String, Y?>).values) {
      if (stateManager != null) {
        val current: u_2 = stateManager.c
        var fragment: u_2? = current
        if (who != current.e) {
          fragment = current.F.c.findFragmentRecursively(who)
        }
        if (fragment != null) return fragment
      }
    }
    return null
  }

  /**
   * Returns a new list with only the non-null entries, skipping the null values that
   * removeActiveFragment leaves behind.
   */
  fun getActiveFragmentStateManagers(): ArrayList<Y?> {
    val stateManagers: ArrayList<Y?> = arrayListOf()
    for (fragmentStateManager in (second as HashMap<String, Y?>).values) {
      if (fragmentStateManager != null) stateManagers.add(fragmentStateManager)
    }
    return stateManagers
  }

  /**
   * Asks all four providers for their values on every call, so each call builds a new WorkStarter
   * from whatever the providers return at that moment; third is a CallbackHolder, not an
   * InstanceProvider.
   */
  override fun get(): Any? {
    val executor: Executor = (first as InstanceProvider).get() as Executor
    val eventStore: EventStore = (second as InstanceProvider).get() as EventStore
    val scheduler = (third as CallbackHolder).get() as WorkScheduler
    val guard: SyncGuard = (fourth as InstanceProvider).get() as SyncGuard
    
    return WorkStarter(executor, eventStore, scheduler, guard)
  }

  /**
   * Kind 22 handles a failed migration. With resetOnError on, it deletes all data through
   * deleteAllAndReport and hands that call the callback. Otherwise it passes the error to the
   * callback, wrapped with the new algorithm name. Kind 23 reports a cancelled migration to the
   * session callback, 24 forwards the exception to the write callback, and every other kind logs
   * and forwards it to the CallbackHolder in third.
   */
  override fun onFailure(exception: Exception) {
    when (kind) {
      22 -> {
        val callback: StorageCallback = second as StorageCallback
        Log.e("FlutterSecureStorage", "Data migration failed: " + exception.message, exception)
        val storage = fourth as SecureStorage
                
        if (storage.options.resetOnError) {
          Log.w("FlutterSecureStorage", "resetOnError is enabled. Deleting all data as fallback...")
          storage.deleteAllAndReport(third as AlgorithmSet, callback)
        } else {
          Log.e("FlutterSecureStorage", "Set resetOnError=true to automatically delete data after migration failure.")
          val message = "Migration failed after algorithm change (${first as String?}). Enable resetOnError=true or call deleteAll()."
          callback.onFailure(Exception(message, exception))
        }
        return
      }
      23 -> {
        Log.e("FlutterSecureStorage", "Second biometric authentication failed for migration", exception)
        (fourth as MigrationSession).callback.onFailure(Exception("Migration cancelled: Second biometric authentication failed", exception))
        return
      }
      24 -> {
        (third as WriteCallback).onFailure(exception)
        return 
      }
      else -> {
        Log.e("FlutterSecureStorage", "Authentication failed while relocating biometric app key (old location)", exception)
        (third as CallbackHolder).onFailure(exception)
        return
      }
    }
  }

  /**
   * Unlike getActiveFragmentStateManagers, keeps null values as null elements, so the list has one
   * element per key in the active map.
   */
  fun getFragmentList(): ArrayList<u_2?> {
    val activeFragments: ArrayList<u_2?> = arrayListOf()
    for (fragmentStateManager in (second as HashMap<String, Y?>).values) {
      if (fragmentStateManager != null) activeFragments.add(fragmentStateManager.c)
      else activeFragments.add(null)
    }
    return activeFragments
  }

  /**
   * Kind 13 builds a k1_2 from the assertion, the b value of the w1_2 response and the tenant,
   * then passes it with the callback to apiClient.u. Every other kind, as set up by the kind 14
   * constructor, builds an i1_2 with the enrollment id and posts it to
   * /accounts/mfaEnrollment:withdraw. The listener for that post is built from this handler and
   * the callback.
   */
  override fun j(response: Q0_2) {
    when (kind) {
      13 -> {
        val tokenValue = (response as w1_2).b
        val tenant = first as String?
        val assertion = second as MultiFactorAssertion?
        val info = k1_2(assertion, tokenValue, tenant)
        (fourth as d0_2).u(info, third as G0_2?)
      }
      else -> {
        val tokenValue = (response as w1_2).b
        val tenant = first as String?
        val enrollmentId = second as String?
        val request = i1_2(tokenValue, tenant, enrollmentId, 2)
        val info = third as G0_2?
        val auth = (fourth as d0_2).b as S0_2
        val listener = androidx.fragment.app.E_2(this, info, 5, false)
        val endpointBuilder = auth.b
        O0_2.E(endpointBuilder.build("/accounts/mfaEnrollment:withdraw", auth.f), request, listener, T1_2(), endpointBuilder.recaptchaHelper as RecaptchaHelper)
      }
    }
  }

  /**
   * An empty list returns the shared immutable empty list without locking. Otherwise a copy is
   * taken while holding the lock addFragment uses, so callers can iterate it without seeing later
   * additions.
   */
  fun getAddedFragments(): List<u_2?> {
    if ((first as ArrayList<u_2?>).isEmpty()) return java.util.Collections.emptyList<u_2?>()
    synchronized(first as ArrayList<u_2?>) {
      return ArrayList<u_2?>(first as ArrayList<u_2?>)
    }
  }

  /**
   * Only builds the path of the platform-mapped flutter library name inside the app-private lib
   * directory; the file itself is not checked.
   */
  fun getNativeLibraryFile(context: Context): File {
    return File(context.getDir("lib", Context.MODE_PRIVATE), System.mapLibraryName("flutter"))
  }

  /**
   * Caches the permission result in third on the first call, so later calls skip the check and a
   * grant made later is not seen by this instance. The hint is logged only when the tag is
   * loggable at DEBUG.
   */
  fun hasNetworkStatePermission(context: Context): Boolean {
    if ((third as Boolean?) == null) {
      third = context.checkCallingOrSelfPermission("android.permission.ACCESS_NETWORK_STATE") == PackageManager.PERMISSION_GRANTED
    }
    if (!(third as Boolean) && Log.isLoggable("FirebaseMessaging", Log.DEBUG)) {
      Log.d("FirebaseMessaging", "Missing Permission: android.permission.ACCESS_NETWORK_STATE this should normally be included by the manifest merger, but may needed to be manually added to your manifest")
    }
    return third as Boolean
  }

  /**
   * Works like hasNetworkStatePermission, but for WAKE_LOCK, with the cached result kept in
   * second.
   */
  fun hasWakeLockPermission(context: Context): Boolean {
    if ((second as Boolean?) == null) {
      second = context.checkCallingOrSelfPermission("android.permission.WAKE_LOCK") == PackageManager.PERMISSION_GRANTED
    }
    if (second as Boolean == false && Log.isLoggable("FirebaseMessaging", Log.DEBUG)) {
      Log.d("FirebaseMessaging", "Missing Permission: android.permission.WAKE_LOCK this should normally be included by the manifest merger, but may needed to be manually added to your manifest")
    }
    return second as Boolean
  }

  /**
   * Handles only MessagingBackground#initialized. It sets the first flag, replays every Intent
   * queued in the service's pending list through the service's handler without a latch, and clears
   * the list inside the same lock before answering true. Any other method is answered with
   * notImplemented.
   */
  override fun onMethodCall(
    methodCall: MethodCall,
    result: CallResult
  ) {
    if (methodCall.method == "MessagingBackground#initialized") {
      (first as AtomicBoolean).set(true)
      Log.i("FLTFireMsgService", "FlutterFirebaseMessagingBackgroundService started!")
      val pending = FlutterFirebaseMessagingBackgroundService.s
      synchronized(pending) {
        // Deliver messages that arrived before the Dart side was ready.
        for (intent in pending as List<Intent>) {
          FlutterFirebaseMessagingBackgroundService.t.handleBackgroundMessage(intent, null)
        }
        FlutterFirebaseMessagingBackgroundService.s.clear()
      }
      (result as ResultWrapper).success(true)
      return
    }
    (result as ResultWrapper).notImplemented()
  }

  override fun onSuccess(result: Any?) {
    when (kind) {
      22 -> {
        Log.i("FlutterSecureStorage", "Data migration completed successfully!")
        (second as StorageCallback).onSuccess(null)
        return
      }
      // Runs after the second authentication. It builds the current cipher from the Cipher in
      // first, re-encrypts the backed-up data in second unless that map is empty, deletes the
      // backup and saves the new algorithm markers. Any exception in these steps goes to the
      // session callback's onFailure, and the storage keeps its old cipher.
      23 -> {
        ResultChecks.check(result)
        val data = second as HashMap<*, *>
        val session = fourth as MigrationSession
        val callback = session.callback
        val storage = session.storage
        try {
          Log.d("FlutterSecureStorage", "Step 4/8: Initializing current biometric cipher...")
          val algorithms = session.algorithms
          val preferences = session.preferences
          val context = storage.context
          val cipher = storage.cipherFactory.createCipher(storage.context, first as Cipher?)
          if (data.isEmpty()) {
            Log.i("FlutterSecureStorage", "Step 5/8: No data to encrypt, skipping...")
          } else {
            Log.d("FlutterSecureStorage", "Step 5/8: Encrypting all data with current biometric cipher...")
            SecureStorage.encryptAll(data, preferences, cipher)
          }
          Log.d("FlutterSecureStorage", "Step 6/8: Deleting backup after successful re-encryption...")
          SecureStorage.deleteBackup(preferences, session.backupName, algorithms, storage.options.sharedPreferencesName)
          Log.d("FlutterSecureStorage", "Step 7/8: Updating algorithm markers to current...")
          storage.saveAlgorithmMarkers(algorithms)
          Log.d("FlutterSecureStorage", "Step 8/8: Deleting old biometric AES key from Android KeyStore...")
          // Removing the old key is best-effort: an exception here is only logged, so the
          // migration still completes.
          if (storage.cipherFactory.isKeyStoreBacked() && storage.options.shouldDeleteOldKey()) {
            try {
              storage.cipherFactory.legacyCipher(context).removeKey()
              (third as StorageCipher).deleteKey(context)
              Log.d("FlutterSecureStorage", "Old key deleted from KeyStore")
            } catch (e3: Exception) {
              Log.w("FlutterSecureStorage", "Failed to delete old key from KeyStore (may not exist)", e3)
            }
          }
          // The cipher is swapped only after data, backup and markers are done, so success is
          // reported only with the new cipher in place.
          storage.storageCipher = cipher
          Log.i("FlutterSecureStorage", "Biometric\u2192Biometric migration WITH BACKUP completed! Data now uses new biometric cipher.")
          Log.i("FlutterSecureStorage", "Migrated " + data.size + " data items with new biometric algorithm.")
          callback.onSuccess(null)
        } catch (e1: Exception) {
          Log.e("FlutterSecureStorage", "Failed to complete migration after second authentication", e1)
          callback.onFailure(e1)
        }
        return
      }
      // Encrypts value with the cipher delivered as result and stores it as Base64 under key. If
      // that fails and SecureStorage.handleError returns true, the same write is tried once more.
      // A second failure, or a false from handleError, goes to onFailure.
      24 -> {
        val cipher = result as StorageCipher
        val value = second as String
        val key = first as String?
        val storage = fourth as SecureStorage
        val callback = third as WriteCallback
        try {
          val editor = storage.preferences.edit()
          editor.putString(key, Base64.encodeToString(cipher.encrypt(value.toByteArray(SecureStorage.CHARSET)), Base64.DEFAULT))
          editor.apply()
          callback.onSuccess(null)
        } catch (e1: Exception) {
          if (SecureStorage.handleError(storage, "write", key, e1)) {
            try {
              val editor = storage.preferences.edit()
              editor.putString(key, Base64.encodeToString(cipher.encrypt(value.toByteArray(SecureStorage.CHARSET)), Base64.DEFAULT))
              editor.apply()
              callback.onSuccess(null)
            } catch (e3: Exception) {
              callback.onFailure(e3)
            }
          } else {
            callback.onFailure(e1)
          }
        }
        return
      }
      else -> {
        ResultChecks.check(result)
        val location = first as KeyLocation
        val storage = fourth as SecureStorage
        try {
          val context = storage.context
          val cipher = second as Cipher
          val alias = location.alias()
          val target = if (!location.isDefault()) location.withAlias(alias) else location.defaultLocation()
          val encodedKey = context.getSharedPreferences(target.preferencesName(), Context.MODE_PRIVATE)
            .getString("BVGhpcyBpcyB0aGUga2V5IGZvciBhIHNlY3VyZSBzdG9yYWdlIEFFUyBLZXkK", null)
            ?: throw Exception("No biometric app key found to recover")
          val keyBytes = cipher.doFinal(Base64.decode(encodedKey, Base64.DEFAULT))
          val newCipher = CipherType.AES_GCM_NoPadding.factory.create(context, location).getCipher(context)
          storage.authenticate(newCipher, CallbackHolder(this, newCipher, keyBytes, 29, false))
        } catch (e1: Exception) {
          Log.e("FlutterSecureStorage", "Failed to decrypt biometric app key during relocation", e1)
          (third as CallbackHolder).onFailure(e1)
        }
        return
      }
    }
  }

  /**
   * Formats with Locale.US so digits and separators do not follow the device locale. The text goes
   * to FlutterJNI.a only when fourth holds an engine handle; otherwise it is built and dropped.
   */
  fun logFormatted(format: String, vararg args: Any?) {
    val message = String.format(Locale.US, format, *args)
    
    if (fourth as EngineHandle? != null) {
      FlutterJNI.a(message)
    }
  }

  /**
   * Keeps the first state manager registered under a fragment's e, and later ones with the same
   * key are ignored. A key whose value is null counts as free and is filled.
   */
  fun addActiveFragment(fragmentStateManager: Y) {
    val fragment: u_2 = fragmentStateManager.c
    if ((second as HashMap<String, Y?>)[fragment.e] != null) return
    (second as HashMap<String, Y?>)[fragment.e] = fragmentStateManager
    if (androidx.fragment.app.P_2.K(Log.VERBOSE)) {
      Log.v("FragmentManager", "Added fragment to active set $fragment")
    }
  }

  /**
   * When fragment.M is set, the fragment is first handed to the U in fourth. The map entry is set
   * to null rather than removed, and only if it still maps to this exact manager, so a newer
   * manager under the same key stays. The key stays in the map, which is why getFragmentList
   * returns null elements.
   */
  fun removeActiveFragment(fragmentStateManager: Y) {
    val active = second as HashMap<String, Y?>
    val fragment = fragmentStateManager.c
    if (fragment.M) {
      (fourth as U).f(fragment)
    }
    if (active[fragment.e] === fragmentStateManager && active.put(fragment.e, null) != null && androidx.fragment.app.P_2.K(Log.VERBOSE)) {
      Log.v("FragmentManager", "Removed fragment from active set $fragment")
    }
  }

  /**
   * The first isCompleted check skips the lock once the work is done. The second check after
   * lock() catches a caller that finished while this one waited. The marker is completed only
   * after runInitTasks returns, so a failure leaves it open and a later call runs the tasks again.
   */
  suspend fun runInitTasksIfNeeded() {
    if ((second as CompletableResultImpl).isCompleted()) {
      return
    }
    val mutex = first as SimpleMutex
    mutex.lock()
    try {
      if ((second as CompletableResultImpl).isCompleted()) {
        return
      }
      runInitTasks()
      (second as CompletableResultImpl).complete(Unit)
    } finally {
      // The unlock sits in finally, so a failure inside runInitTasks still releases the
      // mutex and later callers are not blocked forever.
      mutex.unlock(null)
    }
  }

  /**
   * Encodes content with the codec in third and sends it to the name in first. A null reply sends
   * no adapter; otherwise the reply is wrapped in a ReplyAdapter that also holds this handler.
   */
  fun sendMessage(content: Serializable, reply: Reply?) {
    val name = first as String?
    val messenger = second as Messenger

    val codec = third as MessageCodec
    messenger.send(name, codec.encode(content), if (reply == null) null else ReplyAdapter(0, this, reply))
  }

  /**
   * Kind 5 wraps the first attempt of a call that may need a reCAPTCHA token. Success passes the
   * result on. A failure whose error code ends in MISSING_RECAPTCHA_TOKEN fetches a token, runs
   * the continuation and chains a kind 6 handler. Any other failure becomes a failed task. Kind 6
   * takes the else branch, where only an INVALID_RECAPTCHA_TOKEN failure triggers another fetch,
   * with the flag true, before rerunning the continuation. Anything else returns the task
   * unchanged.
   */
  @Suppress("UNCHECKED_CAST")
  override fun then(task: Task<Any?>): Task<Any?> {
    when (kind) {
      5 -> {
        val action = second as RecaptchaAction?
        val firebaseAuth = third as FirebaseAuth
        val tenantId = first as String?
        val continuation = fourth as RecaptchaTaskContinuation?
        val result: Task<Any?>

        if (task.isSuccessful) {
          result = Tasks.forResult(task.result)
        } else {
          val exception = task.exception
          Checks.checkNotNull(exception)
          if (exception is AuthException && exception.errorCode.endsWith("MISSING_RECAPTCHA_TOKEN")) {
            if (Log.isLoggable("RecaptchaCallWrapper", Log.INFO)) {
              Log.i("RecaptchaCallWrapper", "Falling back to recaptcha enterprise flow for action ".plus(action.toString()))
            }

            // Creates the RecaptchaHelper on the auth object when none exists yet, assigning it
            // under the auth object's monitor.
            if (firebaseAuth.i() == null) {
              val created = RecaptchaHelper(firebaseAuth.a_3, firebaseAuth)
              synchronized(firebaseAuth) {
                firebaseAuth.l = created
              }
            }

            // Reads the helper back through i() instead of using created, so whichever helper the
            // auth object holds is the one used.
            val recaptchaHelper = firebaseAuth.i()
            val tokenTask = recaptchaHelper.fetchToken(tenantId, false, action)

            // The kind 6 handler carries the same tenant, helper, action and continuation, so its
            // branch can repeat the fetch-and-continue step.
            val retry = MultiTaskHandler(6, tenantId, recaptchaHelper, action, continuation)
            result = tokenTask.continueWithTask(continuation).continueWithTask(retry) as Task<Any?>
          } else {
            Log.e("RecaptchaCallWrapper", "Initial task failed for action " + action + "with exception - " + exception?.message)
            result = Tasks.forException(exception!!)
          }
        }
        return result
      }
      else -> {
        val tenant = first as String?
        if (!task.isSuccessful) {
          val exception = task.exception
          Checks.checkNotNull(exception)
          if (exception is AuthException && exception.errorCode.endsWith("INVALID_RECAPTCHA_TOKEN")) {
            if (Log.isLoggable("RecaptchaCallWrapper", Log.INFO)) {
              Log.i("RecaptchaCallWrapper", "Invalid token - Refreshing Recaptcha Enterprise config and fetching new token for tenant ".plus(tenant.toString()))
            }
            // This retry chains no further handler, so an invalid token leads to at most one more
            // fetch.
            return (second as RecaptchaHelper).fetchToken(tenant, true, third as RecaptchaAction?).continueWithTask(fourth as RecaptchaTaskContinuation?) as Task<Any?>
          }
        }
        return task
      }
    }
  }

  /**
   * Registers the handler for the name in first, on the task queue in fourth when one is set. A
   * non-null handler is wrapped in a HandlerAdapter that also holds this handler; a null one is
   * passed on as null.
   */
  fun setMessageHandler(handler: MessageHandler?) {
    val name = first as String?
    val messenger = second as Messenger

    val queue = fourth as TaskQueue?
    if (queue != null) {
      messenger.setHandlerWithQueue(name, if (handler != null) HandlerAdapter(this, handler, 13, false) else null, queue)
      return
    }
    messenger.setHandler(name, if (handler != null) HandlerAdapter(this, handler, 13, false) else null)
  }

  /**
   * A null bundle removes the key instead of storing null. Either way the previous bundle for the
   * key is returned, or null if there was none.
   */
  fun putBundle(key: String, bundle: Bundle?): Bundle? {
    val bundles = third as HashMap<String, Bundle>
    return if (bundle != null) bundles.put(key, bundle) else bundles.remove(key)
  }

  /**
   * Sets the IV size in second back to 12 bytes, one of the two values setIvSize accepts.
   */
  fun resetIvSize() {
    this.second = 12
  }

  /**
   * Accepts only 12 or 16; any other value, for example 8, throws and leaves the current IV size
   * in second unchanged.
   */
  @kotlin.jvm.Throws(GeneralSecurityException::class)
  fun setIvSize(ivSizeInBytes: Int) {
    if (ivSizeInBytes == 12 || ivSizeInBytes == 16) { this.second = ivSizeInBytes } else {
      throw GeneralSecurityException(java.lang.String.format("Invalid IV size in bytes %d; acceptable values have 12 or 16 bytes", ivSizeInBytes))
    }
  }

  /**
   * Kinds 16 and 17 accept only 16, 24 or 32 bytes. Every other kind stores any value as given,
   * and buildHmacParameters, for one, later rejects sizes under 16.
   */
  @kotlin.jvm.Throws(InvalidAlgorithmParameterException::class)
  fun setKeySize(keySizeInBytes: Int) {
    when (this.kind) {
      16,17 -> {
        if (keySizeInBytes == 16 || keySizeInBytes == 24 || keySizeInBytes == 32) {
          this.first = keySizeInBytes
        } else {
          throw InvalidAlgorithmParameterException(java.lang.String.format("Invalid key size %d; only 16-byte, 24-byte and 32-byte AES keys are supported", keySizeInBytes))
        }
      }
      else -> {
        this.first = keySizeInBytes
      }
    }
  }

  /**
   * Puts 16 in third, the slot the AES-GCM build methods check only for presence.
   */
  fun setDefaultTagSize() {
    this.third = 16
  }

  /**
   * Converts the string with AppUtils.toStatus and passes the result to q on the G0_2 in third,
   * the callback slot in the kind 13 and 14 layouts.
   */
  override fun zza(s: String) {
    (third as G0_2).q(AppUtils.toStatus(s))
  }
}
