// Stand-in for the reCAPTCHA library's action: its name.
package com.google.android.recaptcha

class RecaptchaAction(private val name: String) {
  override fun toString() = name
}
