/*
 * Returns an enum constant's zero-based position in its declaration.
 */
package enums

object Ordinals {
  fun ordinal(value: Enum<*>) = value.ordinal
}
