/*
 * Keeps one instance per name. The first request creates it under a lock, and later requests
 * return that same object.
 */
package firebase

class AppInstance private constructor(@JvmField val name: String) {
  companion object {
    private val instances = HashMap<String, AppInstance>()

    @JvmStatic
    @Synchronized
    fun getInstance(name: String) = instances.getOrPut(name) { AppInstance(name) }
  }
}
