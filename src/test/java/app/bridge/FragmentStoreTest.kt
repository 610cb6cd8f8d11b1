/*
 * Tests the fragment store reached as P_2().c. It covers adding fragments, registering and
 * removing active state managers, recursive lookup through child stores, and saved Bundles kept by
 * key.
 */
package app.bridge

import android.os.Bundle
import androidx.fragment.app.P_2
import androidx.fragment.app.U
import androidx.fragment.app.Y
import androidx.fragment.app.u_2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FragmentStoreTest {
  private val store = P_2().c

  @Test
  fun addedFragments() {
    assertTrue(store.getAddedFragments().isEmpty())
    val fragment = u_2("a")
    store.addFragment(fragment)
    assertTrue(fragment.v)
    // Adding the same fragment a second time throws IllegalStateException.
    assertThrows(IllegalStateException::class.java) { store.addFragment(fragment) }
    val added = store.getAddedFragments()
    store.addFragment(u_2("b"))
    // The list fetched before b was added still holds only a, so getAddedFragments returns a copy
    // and not a live view.
    assertEquals(listOf(fragment), added)
  }

  @Test
  fun activeFragments() {
    val fragment = u_2("a").apply { M = true }
    (store.fourth as U).a["a"] = fragment
    // Both managers wrap the same fragment. Only the first registered one is kept, and removing
    // the second leaves the fragment findable.
    val first = Y(fragment)
    val second = Y(fragment)
    store.addActiveFragment(first)
    store.addActiveFragment(second)
    assertEquals(listOf(first), store.getActiveFragmentStateManagers())
    store.removeActiveFragment(second)
    assertSame(fragment, store.findActiveFragment("a"))
    store.removeActiveFragment(first)
    assertNull(store.findActiveFragment("a"))
    assertTrue(store.getActiveFragmentStateManagers().isEmpty())
    // After removal the fragment list keeps one slot, now null, and the map in store.fourth no
    // longer has key "a".
    assertEquals(listOf(null), store.getFragmentList())
    assertFalse((store.fourth as U).a.containsKey("a"))
  }

  @Test
  fun findsFragmentInChildStore() {
    val parent = u_2("parent")
    val child = u_2("child")
    parent.F.c.addActiveFragment(Y(child))
    store.addActiveFragment(Y(parent))
    // The lookup goes into the store of an active fragment, here parent.F.c, and returns null when
    // no store has the id.
    assertSame(child, store.findFragmentRecursively("child"))
    assertSame(parent, store.findFragmentRecursively("parent"))
    assertNull(store.findFragmentRecursively("other"))
  }

  @Test
  fun savedBundles() {
    val saved = Bundle()
    // putBundle returns the bundle it replaced, which is null on the first put. Passing null
    // removes the entry and returns the old bundle, so a second null put returns null.
    assertNull(store.putBundle("k", saved))
    assertSame(saved, store.putBundle("k", Bundle()))
    assertNotNull(store.putBundle("k", null))
    assertNull(store.putBundle("k", null))
  }
}
