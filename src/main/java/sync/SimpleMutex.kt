/*
 * Wraps a coroutine Mutex. withLock runs a suspending block while holding the lock and releases it
 * in finally, even when the block throws.
 */
package sync

import kotlinx.coroutines.sync.Mutex

class SimpleMutex {
  private val mutex = Mutex()

  suspend fun lock() = mutex.lock()

  fun unlock(owner: Any?) = mutex.unlock(owner)

  suspend fun withLock(block: suspend () -> Any?): Any? {
    lock()
    try {
      return block()
    } finally {
      unlock(null)
    }
  }
}
