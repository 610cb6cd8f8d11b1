package loader

/** A native library loader. */
class LibraryHelper(@JvmField val kind: Int)
