package guard

/** The transport's critical-section guard. */
interface SyncGuard
