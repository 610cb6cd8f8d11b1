// Stand-in for Firebase Auth: the app it serves and its lazily made reCAPTCHA helper.
package com.google.firebase.auth;

import auth.RecaptchaHelper;
import firebase.AppInstance;

public class FirebaseAuth {
  public final AppInstance a_3;
  public RecaptchaHelper l;

  public FirebaseAuth(AppInstance app) {
    a_3 = app;
  }

  public RecaptchaHelper i() {
    return l;
  }
}
