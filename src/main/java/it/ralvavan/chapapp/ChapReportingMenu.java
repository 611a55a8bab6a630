package it.ralvavan.chapapp;

import android.app.Activity;
import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import durdinapps.rxfirebase2.RxFirebaseDatabase;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import it.ralvavan.chapapp.api.ChapService;
import it.ralvavan.chapapp.api.ChapServiceFactory;

import java.lang.ref.WeakReference;

/**
 * Popup menu for reporting or removing a chap and reporting or blocking its poster. Results come
 * back through OnChapReportingMenuListener.
 */
public class ChapReportingMenu {

    /**
     * Held weakly so the menu does not keep a finished activity alive. getActivity may then return
     * null.
     */
    private WeakReference<Activity> activityWeakReference;
    /**
     * Read once at construction. The calls below expect a signed-in user, since getUid is called
     * on it with no null check.
     */
    private FirebaseUser mFirebaseUser;
    private String mChapId, mUserId;
    private MaterialDialog mProgress;
    private OnChapReportingMenuListener mMenuListener;
    private ChapService mApiService = ChapServiceFactory.create();

    public ChapReportingMenu(Activity activity) {
        activityWeakReference = new WeakReference<>(activity);

        mFirebaseUser = FirebaseAuth.getInstance().getCurrentUser();

        // Progress
        mProgress = new MaterialDialog.Builder(getActivity())
                .title(R.string.loading)
                .content(R.string.please_wait)
                .cancelable(false)
                .progress(true, 0)
                .build();
    }

    public Activity getActivity() {
        return activityWeakReference.get();
    }

    /**
     * Activates the chap reporting menu workflow.
     *
     * @param userId The user who posted the chap
     * @param chapId The chap we want to report
     * @param view   The view that will act as an anchor for the popupmenu.
     */
    public void show(String userId, String chapId, View view) {
        // The fields are set first because the private show reads them, not its parameters, to
        // pick the menu.
        mChapId = chapId;
        mUserId = userId;

        show(view, userId, chapId);
    }

    /**
     * Runs the action for the item clicked in the popup menu.
     *
     * @param item   A MenuItem from the clicked popupmenu.
     * @param userId The user who posted the chap.
     * @param chapId The chap we want to report.
     */
    public void process(MenuItem item, String userId, String chapId) {
        // The stored ids are overwritten so that the actions below use this item's user and chap.
        mChapId = chapId;
        mUserId = userId;

        switch (item.getItemId()) {

            case R.id.menu_item_remove_chap: {
                removeChap();
                break;
            }

            case R.id.menu_item_report_chap: {
                reportChap();
                break;
            }

            case R.id.menu_item_report_user: {
                reportUser();
                break;
            }

            case R.id.menu_item_block_user: {
                // Blocking asks for confirmation first. Cancelling does nothing.
                MaterialDialog blockConfirmDialog =
                        new MaterialDialog.Builder(activityWeakReference.get())
                                .content(R.string.dialog_block_user)
                                .title(R.string.dialog_block_title)
                                .positiveText(R.string.dialog_button_block)
                                .negativeText(R.string.dialog_button_cancel)
                                .onPositive((dialog, which) -> blockUser())
                                .onNegative((dialog, which) -> {
                                })
                                .build();
                blockConfirmDialog.show();
                break;
            }
        }
    }

    /**
     * Sets and displays the popup menu.
     *
     * @param view   The layout to anchor to
     * @param userId The user who posted the chap
     * @param chapId The chap to report
     */
    private void show(View view, final String userId, final String chapId) {
        // With both ids null, no menu is shown.
        if (mChapId != null || mUserId != null) {
            // Popup menu inflation
            PopupMenu popup = new PopupMenu(activityWeakReference.get(), view);
            if (mChapId != null) {
                // The comparison ignores case. The owner gets the own-chap menu with remove,
                // others get the report menu. A null mUserId counts as not the owner.
                if (!mFirebaseUser.getUid().equalsIgnoreCase(mUserId)) {
                    popup.inflate(R.menu.menu_report_chap);
                } else {
                    popup.inflate(R.menu.menu_own_chap);
                }
            } else {
                // With no chap id, only user actions are offered.
                popup.inflate(R.menu.menu_report_user);
            }

            popup.setOnMenuItemClickListener(item -> {
                process(item, userId, chapId);

                // Returning false leaves the click as not consumed. The action has already been
                // run by process.
                return false;
            });
            popup.show();

        }
    }

    void reportUser() {
        // report user
        mProgress.show();
        // Only a true flag is written under the user id, so reporting the same user twice leaves
        // the same value.
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference("/reported-users/").child(mUserId);

        // No scheduler is set here, so the callbacks that touch the UI rely on the threading of
        // RxFirebaseDatabase.
        RxFirebaseDatabase.setValue(ref, true)
                .subscribe(
                        () -> {
                            mProgress.dismiss();

                            // display dialog asking for blocking the reported user as well
                            Toast.makeText(getActivity(),
                                    R.string.toast_thanks_for_report,
                                    Toast.LENGTH_LONG).show();

                            if (mMenuListener != null) {
                                mMenuListener.userReported(true);
                            }

                            // After a successful report, the user is offered the option to block
                            // the same user as well.
                            MaterialDialog confirmDialog =
                                    new MaterialDialog.Builder(getActivity())
                                            .content(R.string.dialog_block_user_too)
                                            .title(R.string.dialog_block_title)
                                            .positiveText(R.string.dialog_button_block)
                                            .negativeText(R.string.dialog_button_cancel)
                                            .onPositive((dialog, index) -> blockUser())
                                            .onNegative((dialog, index) -> {
                                            })
                                            .build();
                            confirmDialog.show();

                        },
                        throwable -> {
                            // On failure only the listener is told; no toast is shown.
                            mProgress.dismiss();
                            if (mMenuListener != null) {
                                mMenuListener.userReported(false);
                            }
                        });
    }

    void blockUser() {
        mProgress.show();
        String uid = mFirebaseUser.getUid();

        // Blocks are stored per reporting user, under that user's uid and then the blocked id, so
        // a block applies only to that viewer.
        DatabaseReference ref = FirebaseDatabase
                .getInstance()
                .getReference("/personal-blocked-users/").child(uid).child(mUserId);

        RxFirebaseDatabase.setValue(ref, true)
                .subscribe(
                        () -> {
                            mProgress.dismiss();
                            Toast.makeText(getActivity(),
                                    R.string.toast_block_successful,
                                    Toast.LENGTH_LONG).show();

                            if (mMenuListener != null) {
                                mMenuListener.userBlocked(true);
                            }
                        },
                        throwable -> {
                            mProgress.dismiss();
                            if (mMenuListener != null) {
                                mMenuListener.userBlocked(false);
                            }
                        });
    }

    void reportChap() {
        mProgress.show();
        String uid = mFirebaseUser.getUid();

        // The key is the chap and then the reporter, so each user counts once per chap.
        DatabaseReference ref = FirebaseDatabase
                .getInstance()
                .getReference("/user-reported-chaps/")
                .child(mChapId).child(uid);

        RxFirebaseDatabase.setValue(ref, true)
                .subscribe(
                        () -> {
                            mProgress.dismiss();

                            Toast.makeText(getActivity(),
                                    R.string.toast_thanks_for_report,
                                    Toast.LENGTH_LONG).show();

                            if (mMenuListener != null) {
                                mMenuListener.chapReported(true);
                            }
                        },
                        throwable -> {
                            mProgress.dismiss();
                            if (mMenuListener != null) {
                                mMenuListener.chapReported(false);
                            }
                        });
    }

    void removeChap() {
        mProgress.show();
        // The network call runs on the io scheduler, and the results come back on the main thread
        // before the dialog and listener are touched.
        mApiService.removeChap(mFirebaseUser.getUid(), mChapId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                        response -> {
                            mProgress.dismiss();
                            if (mMenuListener != null) {
                                mMenuListener.chapRemoved(true);
                            }
                        },
                        throwable -> {
                            // Failures are logged and reported as false. There is no retry.
                            throwable.printStackTrace();
                            mProgress.dismiss();
                            if (mMenuListener != null) {
                                mMenuListener.chapRemoved(false);
                            }
                        }
                );
    }

    /**
     * Set the listener for this menu.
     *
     * @param menuListener A {@link OnChapReportingMenuListener}
     */
    public void setMenuListener(OnChapReportingMenuListener menuListener) {
        this.mMenuListener = menuListener;
    }

    /**
     * A simple callback interface to notify the host about the status of the current operation
     */
    public interface OnChapReportingMenuListener {
        /**
         * Gets called when the chap is reported. The parameter indicates whether operation has been successful or not
         *
         * @param successful
         */
        void chapReported(boolean successful);

        /**
         * Gets called when the chap posted by the user is removed. The parameter indicates whether operation has been successful or not
         *
         * @param successful
         */
        void chapRemoved(boolean successful);


        /**
         * Gets called when the user is reported. The parameter indicates whether operation has been successful or not
         *
         * @param successful
         */
        void userReported(boolean successful);

        /**
         * Gets called when the user is blocked. The parameter indicates whether operation has been successful or not
         *
         * @param successful
         */
        void userBlocked(boolean successful);

    }



}
