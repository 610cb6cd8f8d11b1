// Stand-in for a bundled string helper: joins three strings.
package io.agora.base.internal.video

object a_2 {
  fun z(a: String?, b: String?, c: String?) = a + b + c
}
