package channel

import app.bridge.MultiTaskHandler
import common.TaskQueue
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable
import java.nio.ByteBuffer

/** An answer, decoded or encoded (a ByteBuffer). */
fun interface Reply {
  fun reply(message: Any?)
}

/** Takes a message, decoded or encoded (a ByteBuffer), and answers it through [reply]. */
fun interface MessageHandler {
  fun onMessage(message: Any?, reply: Reply)
}

interface Messenger {
  fun send(name: String?, message: ByteBuffer?, reply: Reply?)

  fun setHandler(name: String?, handler: MessageHandler?)

  fun setHandlerWithQueue(name: String?, handler: MessageHandler?, queue: TaskQueue)
}

/** Encodes messages by Java object serialization. */
class MessageCodec {
  fun encode(message: Serializable?): ByteBuffer? {
    // A null message encodes to null, and decode turns null back into null.
    if (message == null) return null
    val bytes = ByteArrayOutputStream()
    // Closing the stream flushes it, so the bytes are complete before toByteArray.
    ObjectOutputStream(bytes).use { it.writeObject(message) }
    return ByteBuffer.wrap(bytes.toByteArray())
  }

  fun decode(message: ByteBuffer?): Any? {
    if (message == null) return null
    val bytes = ByteArray(message.remaining())
    // duplicate() reads the remaining bytes without moving the caller's buffer position.
    message.duplicate().get(bytes)
    return ObjectInputStream(ByteArrayInputStream(bytes)).use { it.readObject() }
  }
}

/** Decodes the encoded answer with the codec of [channel] and passes it on to [reply]. */
class ReplyAdapter(kind: Int, private val channel: MultiTaskHandler, private val reply: Reply) : Reply {
  /**
   * The answer must be a ByteBuffer or null, and channel.third must be a MessageCodec; otherwise
   * the cast throws.
   */
  override fun reply(message: Any?) = reply.reply((channel.third as MessageCodec).decode(message as ByteBuffer?))
}

class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?) : Serializable

interface CallHandler {
  fun onMethodCall(call: MethodCall, result: CallResult)
}

/** The answer to a method call. */
interface CallResult

class ChannelInvoker(private val messenger: Messenger, private val name: String, private val codec: MessageCodec) {
  fun invokeMethod(method: String, arguments: Any?, reply: Reply?) {
    // With no reply the message goes out with no callback; otherwise the answer is decoded before
    // the caller sees it.
    messenger.send(name, codec.encode(MethodCall(method, arguments)), reply?.let { Reply { answer -> it.reply(codec.decode(answer as ByteBuffer?)) } })
  }
}
