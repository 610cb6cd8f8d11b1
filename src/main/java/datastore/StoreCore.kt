package datastore

import app.bridge.MultiTaskHandler
import sync.SimpleMutex

class StoreState(@JvmField val data: Any?)

/** A store of [data]; [state] holds the latest published snapshot. */
class StoreCore(@Volatile var data: Any?) {
  private val lock = SimpleMutex()
  @JvmField val state = Published()

  fun lock() = lock

  class Published {
    @Volatile var value: StoreState? = null
      private set

    fun update(state: StoreState) {
      value = state
    }
  }

  companion object {
    /**
     * locked is ignored; the snapshot holds data as it is now.
     */
    fun readState(store: StoreCore, locked: Boolean) = StoreState(store.data)
  }
}

/** Applies each init task of [handler] to the data of [store] in turn and returns the new state. */
class InitTasksBlock(private val store: StoreCore, private val handler: MultiTaskHandler, continuation: Any?) : suspend () -> Any? {
  @Suppress("UNCHECKED_CAST")
  override suspend fun invoke(): Any? {
    // Each task gets the previous output; from 1, tasks +1 then ×10 give 20.
    for (task in handler.third as List<*>) store.data = (task as (Any?) -> Any?)(store.data)
    return StoreCore.readState(store, true)
  }
}
