// Stand-in for the Flutter background engine's handle.
package callbacks

class BackgroundHandle(@JvmField val callbackHandle: Long)
