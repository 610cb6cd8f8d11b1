// Stand-ins for AndroidX Fragment: fragment, manager, state manager, retained holder and a call listener.
package androidx.fragment.app

import android.util.Log
import app.bridge.MultiTaskHandler
import com.google.android.gms.internal.firebase_auth_api.G0_2
import com.google.android.gms.internal.firebase_auth_api.Q0_2
import com.google.android.gms.internal.firebase_auth_api.X0_2

/** A fragment: [e] its id, [v] added, [M] retained, [F] its child manager. */
class u_2(@JvmField val e: String) {
  @JvmField var v = false
  @JvmField var M = false
  @JvmField val F = P_2()
}

/** A fragment manager: [c] its store. */
class P_2 {
  @JvmField val c = MultiTaskHandler(12).also { it.fourth = U() }

  companion object {
    @JvmStatic
    fun K(level: Int) = Log.isLoggable("FragmentManager", level)
  }
}

class Y(@JvmField val c: u_2)

/** The retained fragments, by id. */
class U {
  @JvmField val a = HashMap<String, u_2>()

  fun f(fragment: u_2) {
    a.remove(fragment.e)
  }
}

/** The listener of a backend call: a response goes to [callback], an error code to [handler]. */
class E_2(private val handler: X0_2?, private val callback: G0_2?, kind: Int, unused: Boolean) {
  fun onResponse(response: Q0_2) = callback!!.a(response)

  fun onError(code: String) = handler!!.zza(code)
}
