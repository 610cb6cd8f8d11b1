// Stand-in for the Play services tasks library: a task that has already completed.
package com.google.android.gms.tasks;

public final class Task<TResult> {
  private final TResult result;
  private final Exception exception;

  Task(TResult result, Exception exception) {
    this.result = result;
    this.exception = exception;
  }

  public boolean isSuccessful() {
    return exception == null;
  }

  /**
   * A failed task gives null here, unlike Play services, which throws RuntimeExecutionException.
   */
  public TResult getResult() {
    return result;
  }

  public Exception getException() {
    return exception;
  }

  public <R> Task<R> continueWithTask(Continuation<TResult, Task<R>> continuation) {
    return continuation.then(this);
  }
}
