/*
 * Robolectric tests that build MultiTaskHandler through several constructors and check what each
 * one exposes. They cover spans built from accessibility string attributes, the path of the native
 * engine library, and permission answers kept after the first check. They also cover one shared
 * instance and a WorkStarter assembled from providers.
 */
package app.bridge

import android.content.Context
import android.text.style.LocaleSpan
import android.text.style.TtsSpan
import android.text.style.URLSpan
import guard.SyncGuard
import inject.InstanceProvider
import io.flutter.view.j_2
import io.flutter.view.l_2
import java.util.concurrent.Executor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import scheduler.WorkScheduler
import scheduler.WorkStarter
import storage.EventStore
import tasks.CallbackHolder

@RunWith(RobolectricTestRunner::class)
class PlatformTest {
  private val context: Context = RuntimeEnvironment.getApplication()

  @Test
  fun spannableText() {
    // The spell-out attribute covers "hello" (0..5), and the French locale attribute covers
    // "world" (6..11).
    val attributes = listOf(l_2(0, 5, l_2.Type.SPELLOUT), j_2(6, 11, "fr"))
    val text = MultiTaskHandler(0, "hello world", attributes, "de", "https://example.com").buildSpannableText()!!
    val tts = text.getSpans(0, 11, TtsSpan::class.java).single()
    // The spell-out attribute is expected to become a verbatim TtsSpan over the same range.
    assertEquals(listOf("android.type.verbatim", 0, 5), listOf(tts.type, text.getSpanStart(tts), text.getSpanEnd(tts)))
    val locales = text.getSpans(0, 11, LocaleSpan::class.java).map { listOf(it.locale!!.toLanguageTag(), text.getSpanStart(it), text.getSpanEnd(it)) }
    // The attribute's locale and the whole-text "de" locale both appear; a set is compared because
    // getSpans does not fix the order.
    assertEquals(setOf(listOf("fr", 6, 11), listOf("de", 0, 11)), locales.toSet())
    val url = text.getSpans(0, 11, URLSpan::class.java).single()
    // The URL given to the constructor spans all 11 characters.
    assertEquals(listOf("https://example.com", 0, 11), listOf(url.url, text.getSpanStart(url), text.getSpanEnd(url)))
    // With no text, the builder returns null instead of an empty spannable.
    assertNull(MultiTaskHandler(0, null, null, null, null).buildSpannableText())
  }

  @Test
  fun nativeLibraryFile() {
    val file = MultiTaskHandler(0).getNativeLibraryFile(context)
    assertEquals("libflutter.so", file.name)
    // The file sits in the app's private "lib" directory as returned by getDir.
    assertEquals(context.getDir("lib", 0), file.parentFile)
  }

  @Test
  fun permissionsAreAskedOnce() {
    val application = shadowOf(RuntimeEnvironment.getApplication())
    application.denyPermissions("android.permission.ACCESS_NETWORK_STATE")
    application.grantPermissions("android.permission.WAKE_LOCK")
    val handler = MultiTaskHandler(0)
    assertFalse(handler.hasNetworkStatePermission(context))
    application.grantPermissions("android.permission.ACCESS_NETWORK_STATE")
    // Granting the permission afterwards does not change the answer, so the handler keeps its
    // first result.
    assertFalse(handler.hasNetworkStatePermission(context))
    // Wake lock was granted before its first check, so it reads true.
    assertTrue(handler.hasWakeLockPermission(context))
  }

  @Test
  fun sharedInstance() {
    // Each call returns the same object.
    assertSame(MultiTaskHandler.getInstance(), MultiTaskHandler.getInstance())
  }

  @Test
  fun workStarterFromProviders() {
    // Each dependency is a distinct object compared by identity, so the last assertion shows which
    // one landed in which field.
    val executor = Executor {}
    val store = object : EventStore {}
    val scheduler = object : WorkScheduler {}
    val guard = object : SyncGuard {}
    // The scheduler is wrapped in a CallbackHolder with empty remaining fields; the starter is
    // expected to receive the wrapped scheduler itself.
    val providers = MultiTaskHandler(0, InstanceProvider(executor), InstanceProvider(store), CallbackHolder(scheduler, null, null, 0, false), InstanceProvider(guard))
    val starter = providers.get() as WorkStarter
    assertEquals(listOf(executor, store, scheduler, guard), listOf(starter.executor, starter.eventStore, starter.scheduler, starter.guard))
  }
}
