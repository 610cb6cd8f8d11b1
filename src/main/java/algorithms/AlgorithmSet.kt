package algorithms

/** The key-cipher and storage-cipher algorithm names in use. */
class AlgorithmSet(@JvmField val keyCipher: String, @JvmField val storageCipher: String)
