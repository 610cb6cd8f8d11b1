package replies

import app.bridge.MultiTaskHandler
import channel.MessageCodec
import channel.MessageHandler
import channel.Reply
import java.io.Serializable
import java.nio.ByteBuffer

/** Decodes a message with the codec of [channel] for [handler], and encodes its answer back. */
class HandlerAdapter(private val channel: MultiTaskHandler, private val handler: MessageHandler, kind: Int, unused: Boolean) : MessageHandler {
  override fun onMessage(message: Any?, reply: Reply) {
    val codec = channel.third as MessageCodec
    // The handler's answer must be Serializable or null, and the message a ByteBuffer or null;
    // otherwise the cast throws.
    handler.onMessage(codec.decode(message as ByteBuffer?)) { reply.reply(codec.encode(it as Serializable?)) }
  }
}
