// Stand-in for the Play services tasks library: a continuation of a completed task.
package com.google.android.gms.tasks;

public interface Continuation<TResult, TContinuationResult> {
  TContinuationResult then(Task<TResult> task);
}
