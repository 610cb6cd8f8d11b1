package messaging

import channel.Reply
import java.util.concurrent.CountDownLatch

/** Counts [latch] down when Dart answers. */
class LatchReply(private val latch: CountDownLatch) : Reply {
  /**
   * The answer's content is ignored; only its arrival counts.
   */
  override fun reply(message: Any?) = latch.countDown()
}
