package results

object ResultChecks {
  /** A failed result is handed on as its Throwable, which is thrown here. */
  fun check(result: Any?) {
    // Any other value, null included, passes silently.
    if (result is Throwable) throw result
  }
}
