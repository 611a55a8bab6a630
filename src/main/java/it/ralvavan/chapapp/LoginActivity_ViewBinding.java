/*
 * Binds LoginActivity's two sign-in buttons to the views looked up by id, and clears them again
 * in unbind.
 */
package it.ralvavan.chapapp;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import mehdi.sakout.fancybuttons.FancyButton;

/**
 * Keeps the activity whose button fields it filled, so unbind can null them. A null target means
 * the bindings were already cleared.
 */
public class LoginActivity_ViewBinding implements Unbinder {
  private LoginActivity target;

  @UiThread
  public LoginActivity_ViewBinding(LoginActivity target) {
    // Without an explicit root, both buttons are looked up anywhere under the window's decor view.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public LoginActivity_ViewBinding(LoginActivity target, View source) {
    this.target = target;

    // Fails when the id is missing or the view is not a FancyButton, and names the quoted field in
    // the error.
    target.mGoogleLoginButton = Utils.findRequiredViewAsType(source, R.id.googleLoginButton, "field 'mGoogleLoginButton'", FancyButton.class);
    target.mFacebookLoginButton = Utils.findRequiredViewAsType(source, R.id.facebookLoginButton, "field 'mFacebookLoginButton'", FancyButton.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    LoginActivity target = this.target;
    // A second unbind throws rather than doing nothing, because the first call already set target
    // to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mGoogleLoginButton = null;
    target.mFacebookLoginButton = null;
  }
}
