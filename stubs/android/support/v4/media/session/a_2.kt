// Stand-in for a bundled secure-storage helper: removes a migration backup.
package android.support.v4.media.session

import algorithms.AlgorithmSet
import android.content.SharedPreferences

object a_2 {
  fun r(preferences: SharedPreferences, backupName: String, algorithms: AlgorithmSet, preferencesName: String) {
    preferences.edit().remove(backupName).apply()
  }
}
