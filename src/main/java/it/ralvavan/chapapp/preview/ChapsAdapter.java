/*
 * Keeps a live list of one user's chaps for a RecyclerView and binds each one to an expandable
 * row. After start(), child events under /user-chaps/<userId> drive the list: for each added key
 * the chap is read once from /chaps-list/ and appended, and each removed key drops the matching
 * rows. stop() ends that subscription. Each row also gets the device's latest known location and a
 * click callback that forwards its chap to the OnVideoClickListener.
 */
package it.ralvavan.chapapp.preview;

import android.location.Location;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;

import durdinapps.rxfirebase2.RxFirebaseChildEvent;
import durdinapps.rxfirebase2.RxFirebaseDatabase;

import io.reactivex.disposables.Disposable;

import it.ralvavan.chapapp.R;
import it.ralvavan.chapapp.firebase.geofire.ChapLocationManager;
import it.ralvavan.chapapp.firebase.model.Chap;
import it.ralvavan.chapapp.preview.list.ChapListRow;

import java.util.ArrayList;
import java.util.List;

public class ChapsAdapter extends RecyclerView.Adapter<ChapsAdapter.ChapViewHolder> {

    private Disposable mDisposable;

    private String mUserId;

    /**
     * Chaps in the order their /chaps-list/ reads completed, so adapter positions index straight
     * into this list.
     */
    private List<Chap> mChaps;

    public ChapsAdapter(String userId) {
        mUserId = userId;
        this.mChaps = new ArrayList<>();
    }

    private OnVideoClickListener mVideoClickListener;

    public void setVideoClickListener(OnVideoClickListener videoClickListener) {
        mVideoClickListener = videoClickListener;
    }

    @Override
    public ChapViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View contentView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.row_chap_list_wrapper, viewGroup, false);
        return new ChapViewHolder(contentView);
    }

    @Override
    public void onBindViewHolder(final ChapViewHolder holder, int position) {
        final Chap chap = getItems().get(position);
        if (chap != null) {
            // The latest location held by ChapLocationManager, or null if none is known yet; the
            // row then receives a null origin.
            @Nullable Location location = ChapLocationManager.getInstance().getLocationObservable().getValue();
            @Nullable LatLng origin = location == null ? null : new LatLng(location.getLatitude(), location.getLongitude());
            // The callback reads mVideoClickListener when clicked, not when bound, so a listener
            // set after binding still gets the click.
            holder.rootView.setChap(chap, origin, v -> {
                if (mVideoClickListener != null) {
                    mVideoClickListener.onVideoClicked(chap);
                }
            });
        }

    }

    @Override
    public void onViewRecycled(ChapViewHolder holder) {
        // Collapses the row without animation so a recycled view does not show the next chap
        // already expanded.
        holder.rootView.collapse(false);
        super.onViewRecycled(holder);
    }

    public void start() {
        // Listens for child events under /user-chaps/<userId>; only the keys are used, and each
        // one is looked up in /chaps-list/.
        mDisposable = RxFirebaseDatabase.observeChildEvent(FirebaseDatabase.getInstance()
                .getReference("/user-chaps/")
                .child(mUserId))
                .doOnNext(event -> {
                    // Removals are handled here, as a side effect, because the filter below keeps
                    // only ADDED events for the lookup.
                    if (event.getEventType() == RxFirebaseChildEvent.EventType.REMOVED) {
                        removeChap(event.getKey());
                    }
                })
                .filter(event -> event.getEventType() == RxFirebaseChildEvent.EventType.ADDED)
                .flatMapMaybe(event -> RxFirebaseDatabase.observeSingleValueEvent(FirebaseDatabase.getInstance()
                        .getReference("/chaps-list/")
                        .child(event.getKey())
                ), true, Integer.MAX_VALUE)
                .filter(DataSnapshot::exists)
                .map(snap -> snap.getValue(Chap.class))
                .subscribe(this::addChap, Throwable::printStackTrace);
    }

    /**
     * Safe to call before start(): without a subscription it does nothing.
     */
    public void stop() {
        if (mDisposable != null) {
            mDisposable.dispose();
        }
    }

    private void addChap(Chap chap) {
        this.mChaps.add(chap);
        // Right after add, a chap not already in the list has its index at the end; with 3 chaps
        // already present the new one gets index 3.
        notifyItemInserted(mChaps.indexOf(chap));
    }

    private void removeChap(String chapId) {
        // Runs backwards so that removing index i does not shift the indexes still to be checked;
        // every chap whose id matches, ignoring case, is removed.
        for (int i = mChaps.size() - 1; i >= 0; i--) {
            if (mChaps.get(i).getId().equalsIgnoreCase(chapId)) {
                mChaps.remove(i);
                notifyItemRemoved(i);
            }
        }

    }

    public interface OnVideoClickListener{
        void onVideoClicked(Chap chap);
    }

    @Override
    public int getItemCount() {
        return mChaps.size();
    }

    private List<Chap> getItems() {
        return mChaps;
    }

    class ChapViewHolder extends RecyclerView.ViewHolder {

        ChapListRow rootView;

        ChapViewHolder(View itemView) {
            super(itemView);
            rootView = (ChapListRow) itemView;
        }
    }

}
