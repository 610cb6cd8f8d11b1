/*
 * Answers a method call through a Reply. success passes the value on, while notImplemented replies
 * null, which looks just like success(null) to the receiver.
 */
package plugin

import channel.CallResult
import channel.Reply

/** A plug-in's pending call. */
class PendingCall

interface WriteCallback {
  fun onSuccess(result: Any?)

  fun onFailure(exception: Exception)
}

class ResultWrapper(private val reply: Reply) : CallResult {
  fun success(value: Any?) = reply.reply(value)

  fun notImplemented() = reply.reply(null)
}
