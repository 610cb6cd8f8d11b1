// Stand-ins for the Flutter engine: the attached engine and its in-process messenger.
package engine

import channel.MessageHandler
import channel.Messenger
import channel.Reply
import common.TaskQueue
import java.nio.ByteBuffer

class EngineHandle

/** Delivers messages to the handler of their channel name, on its queue when it has one. */
class LocalMessenger : Messenger {
  private val handlers = HashMap<String?, Pair<MessageHandler, TaskQueue?>>()

  override fun send(name: String?, message: ByteBuffer?, reply: Reply?) {
    val entry = handlers[name]
    if (entry == null) {
      reply?.reply(null)
      return
    }
    val (handler, queue) = entry
    val delivery = Runnable { handler.onMessage(message, reply ?: Reply {}) }
    if (queue != null) queue.execute(delivery) else delivery.run()
  }

  override fun setHandler(name: String?, handler: MessageHandler?) = register(name, handler, null)

  override fun setHandlerWithQueue(name: String?, handler: MessageHandler?, queue: TaskQueue) = register(name, handler, queue)

  private fun register(name: String?, handler: MessageHandler?, queue: TaskQueue?) {
    if (handler == null) handlers.remove(name) else handlers[name] = handler to queue
  }
}
