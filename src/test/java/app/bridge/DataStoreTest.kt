/*
 * Exercises MultiTaskHandler's one-time init of a StoreCore. The tasks must run once and in order
 * even when callers overlap. An empty task list just publishes the stored data. A task that throws
 * leaves the handler able to run everything again.
 */
package app.bridge

import coroutines.CompletableResultImpl
import datastore.StoreCore
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import sync.SimpleMutex

class DataStoreTest {
  @Test
  fun initTasksRunOnceInOrder() = runBlocking {
    val store = StoreCore(1)
    var runs = 0
    val handler = MultiTaskHandler(store, listOf<(Any?) -> Any?>({ runs++; it as Int + 1 }, { it as Int * 10 }))
    // While the test holds the handler's mutex, both launched callers wait on it; yield lets them
    // start before unlock.
    val mutex = handler.first as SimpleMutex
    mutex.lock()
    val callers = List(2) { launch { handler.runInitTasksIfNeeded() } }
    yield()
    mutex.unlock(null)
    callers.joinAll()
    handler.runInitTasksIfNeeded()
    assertEquals(1, runs)
    // Starting from 1, the tasks give (1 + 1) * 10 = 20, and runs stays 1 across three calls.
    assertEquals(20, store.state.value!!.data)
  }

  @Test
  fun withoutInitTasksPublishesStoredData() = runBlocking {
    val store = StoreCore("data")
    MultiTaskHandler(store, emptyList<Any>()).runInitTasksIfNeeded()
    assertEquals("data", store.state.value!!.data)
  }

  @Test
  fun failureLeavesItIncomplete() = runBlocking {
    var fail = true
    val store = StoreCore(1)
    val handler = MultiTaskHandler(store, listOf<(Any?) -> Any?>({ if (fail) throw IllegalStateException("first") else 5 }))
    assertTrue(runCatching { handler.runInitTasksIfNeeded() }.isFailure)
    // After the failure the completion marker is still unset, so the next call reruns the task and
    // publishes 5.
    assertFalse((handler.second as CompletableResultImpl).isCompleted())
    fail = false
    handler.runInitTasksIfNeeded()
    assertEquals(5, store.state.value!!.data)
  }
}
