/*
 * Groups the executor, event store, scheduler and guard that starting transport work needs, as
 * public fields.
 */
package scheduler

import guard.SyncGuard
import java.util.concurrent.Executor
import storage.EventStore

/** The transport's work scheduler. */
interface WorkScheduler

class WorkStarter(
  @JvmField val executor: Executor,
  @JvmField val eventStore: EventStore,
  @JvmField val scheduler: WorkScheduler,
  @JvmField val guard: SyncGuard
)
