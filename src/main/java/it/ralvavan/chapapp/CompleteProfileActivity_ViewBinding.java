/*
 * Binds CompleteProfileActivity's view fields to views looked up by id, and clears them again in
 * unbind. The one-argument constructor searches the activity window's decor view, while the
 * two-argument one searches any root view it is given.
 */
package it.ralvavan.chapapp;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import fr.ganfra.materialspinner.MaterialSpinner;

public class CompleteProfileActivity_ViewBinding implements Unbinder {
  /**
   * Non-null while the bindings are active; unbind sets it to null.
   */
  private CompleteProfileActivity target;

  @UiThread
  public CompleteProfileActivity_ViewBinding(CompleteProfileActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public CompleteProfileActivity_ViewBinding(CompleteProfileActivity target, View source) {
    this.target = target;

    // Each lookup throws, naming the field, if the id is missing or the view has a different type,
    // so a layout mismatch fails right at bind time.
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    target.mGenderSpinner = Utils.findRequiredViewAsType(source, R.id.input_gender, "field 'mGenderSpinner'", MaterialSpinner.class);
    target.mAgeSpinner = Utils.findRequiredViewAsType(source, R.id.input_age, "field 'mAgeSpinner'", MaterialSpinner.class);
    target.mPickImageButton = Utils.findRequiredViewAsType(source, R.id.changePictureButton, "field 'mPickImageButton'", Button.class);
    target.mAvatar = Utils.findRequiredViewAsType(source, R.id.avatar, "field 'mAvatar'", ImageView.class);
    target.mName = Utils.findRequiredViewAsType(source, R.id.input_name, "field 'mName'", EditText.class);
    target.mEmail = Utils.findRequiredViewAsType(source, R.id.input_email, "field 'mEmail'", EditText.class);
    target.mButtonRegister = Utils.findRequiredViewAsType(source, R.id.button_register, "field 'mButtonRegister'", AppCompatButton.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    CompleteProfileActivity target = this.target;
    // Works only once. The target reference is cleared before the fields, so a second call throws
    // instead of nulling the fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mToolbar = null;
    target.mGenderSpinner = null;
    target.mAgeSpinner = null;
    target.mPickImageButton = null;
    target.mAvatar = null;
    target.mName = null;
    target.mEmail = null;
    target.mButtonRegister = null;
  }
}
