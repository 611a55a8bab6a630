/*
 * Binds the four views of FragmentPreviewFullscreen from its inflated layout into the fragment's
 * fields, using each view's id. If a required view is missing or has the wrong type, Utils raises
 * an error naming the field. unbind() nulls the same fields and may be called only once.
 */
package it.ralvavan.chapapp.preview;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.devbrackets.android.exomedia.ui.widget.VideoView;

import it.ralvavan.chapapp.R;

public class FragmentPreviewFullscreen_ViewBinding implements Unbinder {
  private FragmentPreviewFullscreen target;

  @UiThread
  public FragmentPreviewFullscreen_ViewBinding(FragmentPreviewFullscreen target, View source) {
    this.target = target;

    target.mVideoPlayerView = Utils.findRequiredViewAsType(source, R.id.preview_video, "field 'mVideoPlayerView'", VideoView.class);
    target.mImagePreview = Utils.findRequiredViewAsType(source, R.id.preview_image, "field 'mImagePreview'", ImageView.class);
    target.mTitleView = Utils.findRequiredViewAsType(source, R.id.preview_title, "field 'mTitleView'", TextView.class);
    target.mDescriptionView = Utils.findRequiredViewAsType(source, R.id.preview_description, "field 'mDescriptionView'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    FragmentPreviewFullscreen target = this.target;
    // A second unbind finds target already null and throws instead of running the cleanup twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mVideoPlayerView = null;
    target.mImagePreview = null;
    target.mTitleView = null;
    target.mDescriptionView = null;
  }
}
