/*
 * A provider interface, with an implementation that returns the same fixed instance on every get.
 */
package inject

interface ValueProvider {
  fun get(): Any?
}

class InstanceProvider(private val instance: Any?) : ValueProvider {
  override fun get() = instance
}
