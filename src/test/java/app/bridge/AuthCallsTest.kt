/*
 * Tests MultiTaskHandler's reCAPTCHA fallback and its second-factor calls. call() wraps a fake
 * backend call in RecaptchaTaskContinuation; it records each token and can fail with a chosen code
 * on its first token. Each token ends in a random UUID, so a retried attempt can be told apart
 * from the first. The G0_2 object keeps a reported error in status and adds each response to
 * answers, and the tests read these two fields.
 */
package app.bridge

import auth.AuthException
import auth.MultiFactorAssertion
import auth.RecaptchaHelper
import authinternal.RecaptchaTaskContinuation
import com.google.android.gms.internal.firebase_auth_api.G0_2
import com.google.android.gms.internal.firebase_auth_api.O0_2
import com.google.android.gms.internal.firebase_auth_api.Q0_2
import com.google.android.gms.internal.firebase_auth_api.S0_2
import com.google.android.gms.internal.firebase_auth_api.T1_2
import com.google.android.gms.internal.firebase_auth_api.d0_2
import com.google.android.gms.internal.firebase_auth_api.i1_2
import com.google.android.gms.internal.firebase_auth_api.k1_2
import com.google.android.gms.internal.firebase_auth_api.w1_2
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.recaptcha.RecaptchaAction
import com.google.firebase.auth.FirebaseAuth
import firebase.AppInstance
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthCallsTest {
  private val auth = FirebaseAuth(AppInstance.getInstance("app"))
  private val action = RecaptchaAction("signIn")
  private val tokens = ArrayList<String>()
  private val answers = ArrayList<Q0_2>()
  private var status: Exception? = null
  private val callback = object : G0_2 {
    override fun q(status: Exception) {
      this@AuthCallsTest.status = status
    }

    override fun a(response: Q0_2) {
      answers.add(response)
    }
  }

  /** The original call, failing with [firstError] on its first token. */
  private fun call(firstError: String? = null) = RecaptchaTaskContinuation { token ->
    tokens.add(token)
    // The check runs after the add, so tokens.size == 1 means only the first attempt fails and
    // every later token succeeds.
    if (firstError != null && tokens.size == 1) Tasks.forException(AuthException(firstError, "rejected")) else Tasks.forResult<Any?>("signed in with $token")
  }

  private fun failed(code: String): Task<Any?> = Tasks.forException(AuthException(code, "failed"))

  @Test
  fun missingTokenFallsBackToRecaptcha() {
    val handler = MultiTaskHandler(action, auth, "tenant", call())
    // A successful task passes through then unchanged.
    assertEquals("done", handler.then(Tasks.forResult("done")).result)
    val result = handler.then(failed("ERROR_MISSING_RECAPTCHA_TOKEN"))
    // A missing-token failure leads to exactly one token fetch, and the call runs with that token.
    // The result therefore names the single recorded token.
    assertEquals("signed in with ${tokens.single()}", result.result)
    val helper = auth.i()
    handler.then(failed("ERROR_MISSING_RECAPTCHA_TOKEN"))
    // Falling back a second time leaves auth.i() returning the same object as before.
    assertSame(helper, auth.i())
    val other = failed("ERROR_OTHER")
    // Any other error code is passed on with the very same exception object.
    assertSame(other.exception, handler.then(other).exception)
  }

  @Test
  fun invalidTokenIsRetriedOnce() {
    val result = MultiTaskHandler(action, auth, "tenant", call("ERROR_INVALID_RECAPTCHA_TOKEN")).then(failed("ERROR_MISSING_RECAPTCHA_TOKEN"))
    // The first token is rejected as invalid, and one retry with a fresh token follows. That
    // retry's result is returned, and the two tokens must differ.
    assertEquals("signed in with ${tokens[1]}", result.result)
    assertNotEquals(tokens[0], tokens[1])
    val other = failed("ERROR_OTHER")
    // The handler built with kind 6 returns a non-reCAPTCHA failure as the same Task object it was
    // given.
    assertSame(other, MultiTaskHandler(6, "tenant", RecaptchaHelper(auth.a_3, auth), action, call()).then(other))
  }

  @Test
  fun secondFactorFinalizeAndWithdraw() {
    val client = d0_2(S0_2("key", S0_2.Endpoints("http://localhost", RecaptchaHelper(auth.a_3, auth))))
    val assertion = MultiFactorAssertion("phone")
    MultiTaskHandler(client, assertion, "tenant", callback).j(w1_2("token1"))
    // The test reads the latest request back from O0_2 and checks the assertion, ID token and
    // tenant it carries.
    val finalize = O0_2.request as k1_2
    assertEquals(listOf(assertion, "token1", "tenant"), listOf(finalize.assertion, finalize.idToken, finalize.tenantId))
    assertEquals("http://localhost/accounts/mfaEnrollment:finalize?key=key", O0_2.url)
    val withdrawal = MultiTaskHandler(client, "tenant", "enrollment", callback)
    withdrawal.j(w1_2("token2"))
    val withdraw = O0_2.request as i1_2
    assertEquals(listOf("token2", "tenant", "enrollment"), listOf(withdraw.idToken, withdraw.tenantId, withdraw.enrollmentId))
    // Both calls answered the callback, and the withdrawal's answer is a T1_2.
    assertTrue(answers.size == 2 && answers[1] is T1_2)
    // An error code passed to zza reaches the callback's q as an AuthException carrying that code.
    withdrawal.zza("ERROR_QUOTA")
    assertEquals("ERROR_QUOTA", (status as AuthException).errorCode)
  }
}
