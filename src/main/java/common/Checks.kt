package common

import java.util.concurrent.Executor

object Checks {
  fun <T> checkNotNull(value: T?): T = value ?: throw NullPointerException("null reference")

  fun checkNotEmpty(value: String?): String {
    // Both null and "" fail with IllegalArgumentException.
    require(!value.isNullOrEmpty()) { "Given String is empty or null" }
    return value
  }
}

/** The executor that a channel's handler runs on. */
class TaskQueue(executor: Executor) : Executor by executor
