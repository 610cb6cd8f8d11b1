/*
 * Copies each key of a message's Bundle into a new HashMap, keeping the values unchanged.
 */
package convert

import app.bridge.ParcelableMessage

object Converters {
  @Suppress("DEPRECATION")
  fun remoteMessageToMap(message: ParcelableMessage): HashMap<String, Any?> {
    val map = HashMap<String, Any?>()
    for (key in message.bundle.keySet()) map[key] = message.bundle.get(key)
    return map
  }
}
