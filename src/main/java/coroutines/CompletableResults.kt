package coroutines

import kotlinx.coroutines.CompletableDeferred

interface CompletableResult {
  fun complete(value: Any?): Boolean
}

class CompletableResultImpl : CompletableResult {
  private val deferred = CompletableDeferred<Any?>()

  override fun complete(value: Any?) = deferred.complete(value)

  fun isCompleted() = deferred.isCompleted
}

object CompletableResults {
  fun create() = CompletableResultImpl()
}
