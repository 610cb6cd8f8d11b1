/*
 * Wraps a CompletableDeferred: complete sets its value once, isCompleted reports whether that
 * happened, and create makes a new one.
 */
package coroutines

import kotlinx.coroutines.CompletableDeferred

class CompletableResultImpl {
  private val deferred = CompletableDeferred<Any?>()

  fun complete(value: Any?) = deferred.complete(value)

  fun isCompleted() = deferred.isCompleted
}

object CompletableResults {
  fun create() = CompletableResultImpl()
}
