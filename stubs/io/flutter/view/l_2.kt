// Stand-ins for the Flutter accessibility bridge's string attributes.
package io.flutter.view

/** A string attribute over [a]..[b] of type [c]. */
open class l_2(@JvmField val a: Int, @JvmField val b: Int, @JvmField val c: Type) {
  enum class Type { SPELLOUT, LOCALE }
}

class j_2(a: Int, b: Int, @JvmField val d: String) : l_2(a, b, Type.LOCALE)
