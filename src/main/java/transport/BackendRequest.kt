package transport

/** A request to the transport's backend. */
class BackendRequest
