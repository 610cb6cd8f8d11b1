package storage

/** The transport's event store. */
interface EventStore
