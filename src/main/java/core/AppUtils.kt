package core

import android.content.Context
import auth.AuthException

object AppUtils {
  /** Set by the app when it starts. */
  lateinit var applicationContext: Context

  /**
   * For example, code "X" gives the message "An error occurred: X".
   */
  fun toStatus(errorCode: String) = AuthException(errorCode, "An error occurred: $errorCode")
}
