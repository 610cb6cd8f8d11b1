/*
 * Runs the messaging bridge against a local messenger. Channels built by MultiTaskHandler send and
 * answer messages, and the background executor drains queued notifications once Dart reports it is
 * initialized. The executor also delivers single background messages and logs only when an engine
 * is attached. setUp saves callback handle 42 and installs a "background" handler that records
 * each decoded MethodCall and answers true. It then points the executor at that channel.
 */
package app.bridge

import android.content.Intent
import android.os.Bundle
import android.os.Parcel
import callbacks.BackgroundHandle
import channel.ChannelInvoker
import channel.MessageCodec
import channel.MethodCall
import common.TaskQueue
import core.AppUtils
import engine.EngineHandle
import engine.LocalMessenger
import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingBackgroundService
import java.nio.ByteBuffer
import java.util.concurrent.CountDownLatch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import plugin.ResultWrapper

@RunWith(RobolectricTestRunner::class)
class MessagingTest {
  private val messenger = LocalMessenger()
  private val codec = MessageCodec()
  private val executor = FlutterFirebaseMessagingBackgroundService.t
  private val calls = ArrayList<MethodCall>()

  /**
   * Each call makes a new handler on channel "chan" over the same messenger, so a handler set
   * through one is reached by sends through another.
   */
  private fun channel(queue: TaskQueue? = null) = MultiTaskHandler(0, "chan", messenger, codec, queue)

  /**
   * Marshals a ParcelableMessage holding data into bytes under the "notification" extra, and
   * recycles the Parcel once its bytes are copied.
   */
  private fun intent(data: String): Intent {
    val parcel = Parcel.obtain()
    ParcelableMessage(Bundle().apply { putString("data", data) }).writeToParcel(parcel, 0)
    return Intent().putExtra("notification", parcel.marshall()).also { parcel.recycle() }
  }

  private fun sentData() = calls.map { ((it.arguments as Map<*, *>)["message"] as Map<*, *>)["data"] }

  @Before
  fun setUp() {
    AppUtils.applicationContext = RuntimeEnvironment.getApplication()
    // commit writes synchronously, so the handle is in place before any test step reads it.
    AppUtils.applicationContext.getSharedPreferences("io.flutter.firebase.messaging.callback", 0).edit().putLong("user_callback_handle", 42).commit()
    messenger.setHandler("background") { message, reply ->
      calls.add(codec.decode(message as ByteBuffer) as MethodCall)
      reply.reply(codec.encode(true))
    }
    executor.third = ChannelInvoker(messenger, "background", codec)
    executor.fourth = BackgroundHandle(7)
  }

  @Test
  fun channelsCarryMessagesAndAnswers() {
    val answers = ArrayList<Any?>()
    channel().setMessageHandler { message, reply -> reply.reply("echo $message") }
    channel().sendMessage("one") { answers.add(it) }
    val queued = ArrayList<Runnable>()
    // Work for this queued handler waits in queued, so "two" gets no answer until that runnable
    // runs.
    channel(TaskQueue { queued.add(it) }).setMessageHandler { message, reply -> reply.reply("queued $message") }
    channel().sendMessage("two") { answers.add(it) }
    assertEquals(listOf("echo one"), answers)
    queued.single().run()
    // With the handler removed, a send is answered with null.
    channel().setMessageHandler(null)
    channel().sendMessage("three") { answers.add(it) }
    assertEquals(listOf("echo one", "queued two", null), answers)
  }

  @Test
  fun initializedCallDrainsQueuedMessages() {
    FlutterFirebaseMessagingBackgroundService.s.addAll(listOf(intent("a"), intent("b")))
    val answers = ArrayList<Any?>()
    // The initialized call sends both queued intents in order and empties the queue. It answers
    // true, while the unknown method answers null.
    executor.onMethodCall(MethodCall("MessagingBackground#initialized", null), ResultWrapper { answers.add(it) })
    executor.onMethodCall(MethodCall("other", null), ResultWrapper { answers.add(it) })
    assertEquals(listOf("a", "b"), sentData())
    assertTrue(FlutterFirebaseMessagingBackgroundService.s.isEmpty())
    assertEquals(listOf(true, null), answers)
  }

  @Test
  fun backgroundMessageReachesDart() {
    val latch = CountDownLatch(1)
    executor.handleBackgroundMessage(intent("x"), latch)
    assertEquals("MessagingBackground#onMessage", calls.single().method)
    // The handle saved in setUp, 42, travels with the background call.
    assertEquals(42L, (calls.single().arguments as Map<*, *>)["userCallbackHandle"])
    assertEquals(listOf("x"), sentData())
    assertEquals(0, latch.count)
    // Neither an intent without the notification extra nor a call with fourth set to null sends
    // anything, so only one call stays recorded.
    executor.handleBackgroundMessage(Intent(), null)
    executor.fourth = null
    executor.handleBackgroundMessage(intent("y"), null)
    assertEquals(1, calls.size)
  }

  @Test
  fun engineLogNeedsAnEngine() {
    val handler = MultiTaskHandler(0, null, null, null, null)
    handler.logFormatted("n=%d", 1)
    handler.fourth = EngineHandle()
    handler.logFormatted("n=%d", 2)
    // The first log happened while fourth was null and was dropped, so only "n=2" reaches the
    // flutter tag.
    assertEquals(listOf("n=2"), ShadowLog.getLogsForTag("flutter").map { it.msg })
  }
}
