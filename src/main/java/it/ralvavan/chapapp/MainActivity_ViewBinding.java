/*
 * Binds MainActivity's view pager and AR switch to the views looked up by id, and clears them
 * again in unbind.
 */
package it.ralvavan.chapapp;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SwitchCompat;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

/**
 * Holds the activity until unbind, which sets it to null so a repeated unbind can be detected.
 */
public class MainActivity_ViewBinding implements Unbinder {
  private MainActivity target;

  @UiThread
  public MainActivity_ViewBinding(MainActivity target) {
    // With no explicit root, the views are searched for under the window's decor view.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public MainActivity_ViewBinding(MainActivity target, View source) {
    this.target = target;

    // Throws if R.id.view_pager is absent or is not a ViewPager; the quoted name appears in that
    // message.
    target.mViewPager = Utils.findRequiredViewAsType(source, R.id.view_pager, "field 'mViewPager'", ViewPager.class);
    target.mArSwitch = Utils.findRequiredViewAsType(source, R.id.ar_switch, "field 'mArSwitch'", SwitchCompat.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MainActivity target = this.target;
    // Clearing target before the fields makes any later unbind throw instead of touching the
    // activity again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mViewPager = null;
    target.mArSwitch = null;
  }
}
