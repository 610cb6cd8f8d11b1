// Stand-ins for the auth library's bundled crypto values and backend calls (firebase_auth_api).
package com.google.android.gms.internal.firebase_auth_api

import android.content.Context
import android.util.Base64
import androidx.fragment.app.E_2
import auth.MultiFactorAssertion
import auth.RecaptchaHelper
import java.nio.ByteBuffer
import java.security.GeneralSecurityException
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONException
import org.json.JSONObject

/** An output-prefix variant, compared by identity. */
class Z2_2(private val name: String) {
  override fun toString() = name

  companion object {
    @JvmField val A = Z2_2("TINK")
    @JvmField val B = Z2_2("CRUNCHY")
    @JvmField val C = Z2_2("NO_PREFIX")
    @JvmField val F = Z2_2("NO_PREFIX")
    @JvmField val I = Z2_2("NO_PREFIX")
    @JvmField val u0 = Z2_2("NO_PREFIX")
  }
}

/** AES-CTR-HMAC AEAD parameters: [a] AES key bytes, [b] HMAC key bytes, [e] variant. */
class A3(@JvmField val a: Int, @JvmField val b: Int, @JvmField val e: Z2_2) {
  fun a() = e !== Z2_2.C
}

class i0_2(@JvmField val a: ByteArray)

/** Key bytes (an [i0_2]), or the auth API client holding its [S0_2]. */
class d0_2(@JvmField val b: Any?) {
  fun u(request: k1_2, callback: G0_2?) {
    val backend = b as S0_2
    O0_2.E(backend.b.build("/accounts/mfaEnrollment:finalize", backend.f), request, E_2(null, callback, 5, false), w1_2(null), backend.b.recaptchaHelper)
  }
}

object E5 {
  @JvmField val a = i0_2(ByteArray(0))

  fun a(id: Int?) = prefix(0, id!!)

  fun b(id: Int?) = prefix(1, id!!)

  private fun prefix(start: Int, id: Int) = i0_2(ByteBuffer.allocate(5).put(start.toByte()).putInt(id).array())
}

class x3(val parameters: A3, val aesKey: d0_2, val hmacKey: d0_2, val outputPrefix: i0_2, val id: Int?)

class D3(val keySize: Int, val ivSize: Int, val variant: Z2_2?)

class G3(val keySize: Int, val variant: Z2_2?)

class F4(val name: String) {
  companion object {
    @JvmField val h = F4("X-Wing")
  }
}

class E4(val name: String) {
  companion object {
    @JvmField val d = E4("HKDF-SHA256")
  }
}

class D4(val name: String)

class G4(val kem: F4, val kdf: E4, val aead: D4, val variant: Z2_2)

/** Hash types: b SHA1, c SHA224, d SHA256, e SHA384, f SHA512. */
enum class f6 { b, c, d, e, f }

class g6(val keySize: Int, val tagSize: Int, val variant: Z2_2?, val hashType: f6)

class X5(@JvmField val a: Map<Any?, Any?>, @JvmField val b: Map<Any?, Any?>, @JvmField val c: Map<Any?, Any?>, @JvmField val d: Map<Any?, Any?>)

/** AES-256-GCM AEAD; a random 12-byte IV precedes the ciphertext. */
class U2_2(private val key: ByteArray) {
  fun b(plaintext: ByteArray, associatedData: ByteArray?): ByteArray {
    val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
    return iv + cipher(Cipher.ENCRYPT_MODE, iv, associatedData).doFinal(plaintext)
  }

  fun a(ciphertext: ByteArray, associatedData: ByteArray?): ByteArray {
    if (ciphertext.size < 28) throw GeneralSecurityException("ciphertext too short")
    return cipher(Cipher.DECRYPT_MODE, ciphertext.copyOf(12), associatedData).doFinal(ciphertext, 12, ciphertext.size - 12)
  }

  private fun cipher(mode: Int, iv: ByteArray, associatedData: ByteArray?) =
    Cipher.getInstance("AES/GCM/NoPadding").apply {
      init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
      associatedData?.let { updateAAD(it) }
    }
}

/**
 * Keyset manager standing in for the Android KeyStore, which Robolectric lacks: the AES key is
 * made once and kept Base64 in the private preferences of the helper's name.
 */
class KeysetManager(context: Context, name: String) {
  private val key: ByteArray

  init {
    val preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE)
    val stored = preferences.getString("key", null)
    key = if (stored != null) Base64.decode(stored, Base64.NO_WRAP) else ByteArray(32).also {
      SecureRandom().nextBytes(it)
      preferences.edit().putString("key", Base64.encodeToString(it, Base64.NO_WRAP)).apply()
    }
  }

  /** The keyset; this manager holds a single key. */
  fun w() = this

  fun c0(configuration: r3, primitive: Class<*>): Any = U2_2(key)
}

class r3 private constructor() {
  companion object {
    @JvmField val a = r3()
  }
}

interface Q0_2

/** The token state and token response: [b] the access token. */
class w1_2(@JvmField val b: String?) : Q0_2 {
  companion object {
    fun i(json: String) = try {
      w1_2(JSONObject(json).getString("access_token"))
    } catch (e: JSONException) {
      throw j0_2(e)
    }
  }
}

class j0_2(cause: JSONException) : RuntimeException(cause)

class N1_2

interface X0_2 {
  fun j(response: Q0_2)

  fun zza(error: String)
}

/** The caller's callback: [q] on failure, [a] with the answer. */
interface G0_2 {
  fun q(status: Exception)

  fun a(response: Q0_2)
}

class k1_2(val assertion: MultiFactorAssertion?, val idToken: String?, val tenantId: String?)

class i1_2(val idToken: String?, val tenantId: String?, val enrollmentId: String?, val kind: Int)

class T1_2 : Q0_2

/** The auth backend: [f] its API key, [b] its endpoints. */
class S0_2(@JvmField val f: String, @JvmField val b: Endpoints) {
  class Endpoints(private val baseUrl: String, @JvmField val recaptchaHelper: RecaptchaHelper) {
    fun build(path: String, apiKey: String) = "$baseUrl$path?key=$apiKey"
  }
}

/** The sign-in service call, not rebuilt: a plain stand-in that sends nothing and answers [response]. */
object O0_2 {
  /** The last request handed in, with its URL. */
  @JvmField var url: String? = null
  @JvmField var request: Any? = null

  fun E(url: String, request: Any, listener: E_2, response: Q0_2, recaptchaHelper: RecaptchaHelper) {
    this.url = url
    this.request = request
    listener.onResponse(response)
  }
}
