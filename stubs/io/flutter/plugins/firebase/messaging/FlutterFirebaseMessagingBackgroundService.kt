// Stand-in for the messaging plug-in's background service: its queue and executor.
package io.flutter.plugins.firebase.messaging

import android.content.Intent
import app.bridge.MultiTaskHandler
import java.util.Collections

class FlutterFirebaseMessagingBackgroundService {
  companion object {
    /** Intents that arrived before Dart was ready. */
    @JvmField val s: MutableList<Intent> = Collections.synchronizedList(ArrayList())
    @JvmField val t = MultiTaskHandler(9)
  }
}
