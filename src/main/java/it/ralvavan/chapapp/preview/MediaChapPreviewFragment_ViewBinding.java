/*
 * Wires a MediaChapPreviewFragment to its inflated layout. The constructor looks up each required
 * view by id, stores it in the fragment's fields, and attaches click listeners that forward to the
 * fragment's handler methods. It also keeps its own references to the clickable views so that
 * unbind can later detach their listeners. unbind is meant to be called once, after the fragment's
 * views are discarded: it nulls every injected field and listener, and a second call throws.
 */
package it.ralvavan.chapapp.preview;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import it.ralvavan.chapapp.R;

public class MediaChapPreviewFragment_ViewBinding implements Unbinder {
  private MediaChapPreviewFragment target;

  /**
   * These seven fields hold every view that received a listener. Some of them, such as the
   * comments, close and share buttons, have no field in the fragment, so this is the only handle
   * unbind has on them.
   */
  private View viewPreviewAvatar;

  private View viewLikesButton;

  private View viewButtonPreviewMore;

  private View viewPreviewContainer;

  private View viewButtonPreviewClose;

  private View viewCommentsButton;

  private View viewShareButton;

  /**
   * Must run on the UI thread against the fragment's root view. Any id missing from source makes
   * the Utils lookup throw with the description string naming the field or method, so binding
   * either completes fully or fails.
   */
  @UiThread
  public MediaChapPreviewFragment_ViewBinding(final MediaChapPreviewFragment target,
      View source) {
    this.target = target;

    View view;
    // One lookup serves both the mAvatarImage field and the avatarClicked handler. castView then
    // checks that the view is an ImageView.
    view = Utils.findRequiredView(source, R.id.preview_avatar, "field 'mAvatarImage' and method 'avatarClicked'");
    target.mAvatarImage = Utils.castView(view, R.id.preview_avatar, "field 'mAvatarImage'", ImageView.class);
    viewPreviewAvatar = view;
    // DebouncingOnClickListener ignores a click that arrives while another debounced click is
    // still pending, so a rapid double tap reaches avatarClicked once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.avatarClicked();
      }
    });
    target.mImagePreview = Utils.findRequiredViewAsType(source, R.id.preview_image, "field 'mImagePreview'", ImageView.class);
    target.mTitleView = Utils.findRequiredViewAsType(source, R.id.preview_title, "field 'mTitleView'", TextView.class);
    target.mUsername = Utils.findRequiredViewAsType(source, R.id.title_username, "field 'mUsername'", TextView.class);
    target.mNumberOfChaps = Utils.findRequiredViewAsType(source, R.id.title_number_of_chaps, "field 'mNumberOfChaps'", TextView.class);
    target.mDescriptionView = Utils.findRequiredViewAsType(source, R.id.preview_description, "field 'mDescriptionView'", TextView.class);
    target.mProgresBar = Utils.findRequiredViewAsType(source, R.id.progress_bar, "field 'mProgresBar'", ProgressBar.class);
    // Bound as a plain View with no type check. The id chap_preview_container is distinct from
    // preview_container, which is bound further down only for the showFullscreen click.
    target.mPreviewContainer = Utils.findRequiredView(source, R.id.chap_preview_container, "field 'mPreviewContainer'");
    view = Utils.findRequiredView(source, R.id.likes_button, "field 'mLikesButton' and method 'likesButtonClicked'");
    target.mLikesButton = Utils.castView(view, R.id.likes_button, "field 'mLikesButton'", ImageButton.class);
    viewLikesButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.likesButtonClicked();
      }
    });
    target.mLikesLabel = Utils.findRequiredViewAsType(source, R.id.likes_label, "field 'mLikesLabel'", TextView.class);
    view = Utils.findRequiredView(source, R.id.button_preview_more, "field 'mButtonPreviewMore' and method 'moreButtonClicked'");
    target.mButtonPreviewMore = Utils.castView(view, R.id.button_preview_more, "field 'mButtonPreviewMore'", ImageButton.class);
    viewButtonPreviewMore = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.moreButtonClicked();
      }
    });
    target.mCommentsLabel = Utils.findRequiredViewAsType(source, R.id.comments_label, "field 'mCommentsLabel'", TextView.class);
    target.mShareLabel = Utils.findRequiredViewAsType(source, R.id.share_label, "field 'mShareLabel'", TextView.class);
    target.mPlayButton = Utils.findRequiredView(source, R.id.play_button, "field 'mPlayButton'");
    // Views bound only for a click get no fragment field, only a listener and a reference kept
    // here.
    view = Utils.findRequiredView(source, R.id.preview_container, "method 'showFullscreen'");
    viewPreviewContainer = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showFullscreen();
      }
    });
    view = Utils.findRequiredView(source, R.id.comments_button, "method 'commentButtonClicked'");
    viewCommentsButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.commentButtonClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.button_preview_close, "method 'closePreviewClicked'");
    viewButtonPreviewClose = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.closePreviewClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.share_button, "method 'shareButtonClicked'");
    viewShareButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.shareButtonClicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    // Reading and clearing this.target before anything else makes a repeated unbind fail fast with
    // IllegalStateException.
    MediaChapPreviewFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mAvatarImage = null;
    target.mImagePreview = null;
    target.mTitleView = null;
    target.mUsername = null;
    target.mNumberOfChaps = null;
    target.mDescriptionView = null;
    target.mProgresBar = null;
    target.mPreviewContainer = null;
    target.mLikesButton = null;
    target.mLikesLabel = null;
    target.mButtonPreviewMore = null;
    target.mCommentsLabel = null;
    target.mShareLabel = null;
    target.mPlayButton = null;

    // Removing the listeners drops the anonymous classes' captured reference to target, so a view
    // that outlives the binding does not keep the fragment reachable.
    viewPreviewAvatar.setOnClickListener(null);
    viewPreviewAvatar = null;
    viewLikesButton.setOnClickListener(null);
    viewLikesButton = null;
    viewButtonPreviewMore.setOnClickListener(null);
    viewButtonPreviewMore = null;
    viewPreviewContainer.setOnClickListener(null);
    viewPreviewContainer = null;
    viewButtonPreviewClose.setOnClickListener(null);
    viewButtonPreviewClose = null;
    viewCommentsButton.setOnClickListener(null);
    viewCommentsButton = null;
    viewShareButton.setOnClickListener(null);
    viewShareButton = null;
  }
}
