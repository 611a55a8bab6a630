/*
 * Keeps two GeoFire queries over "/chap-placement/" centred on the device: a small one of
 * innerRadius and a large one whose radius comes from resources. Fixes from ChapLocationManager
 * move the small query on every update. The large one moves only on the first fix or after at
 * least 2000 m of movement. Enter and exit events update a key set and a chap map per query; a
 * chap joins a map only after FirebaseHelper.showldProcessChap approves it, and each change
 * re-emits that whole map on its BehaviorSubject. Entering the small radius can also raise a
 * one-time nearby notification, and a RefreshChapsEvent rebuilds both maps.
 */
package it.ralvavan.chapapp.firebase.geofire;

import android.location.Location;
import android.text.TextUtils;

import com.firebase.geofire.GeoFire;
import com.firebase.geofire.GeoLocation;
import com.firebase.geofire.GeoQuery;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import io.reactivex.subjects.BehaviorSubject;

import it.ralvavan.chapapp.ChapApplication;
import it.ralvavan.chapapp.Notifications;
import it.ralvavan.chapapp.R;
import it.ralvavan.chapapp.eventBus.RefreshChapsEvent;
import it.ralvavan.chapapp.firebase.FirebaseHelper;
import it.ralvavan.chapapp.firebase.model.Chap;
import it.ralvavan.chapapp.firebase.model.ChapUserSettings;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class DoubleRadiusGeoQuery {
    /**
     * Radius in kilometres, as GeoFire takes it: 0.025 km, i.e. 25 m.
     */
    static Double innerRadius = 0.025;
    /**
     * The subjects emit these same map objects, not copies, so a subscriber holding one sees the
     * later changes made to it.
     */
    private Map<String, Chap> mInnerChaps = new HashMap<>();
    private Map<String, Chap> mAllChaps = new HashMap<>();
    // Keys each query holds now, entered and not yet exited.
    private Set<String> mInnerKeys = new HashSet<>();
    private Set<String> mAllKeys = new HashSet<>();
    private GeoFire mGeoFire;
    private GeoQuery mSmallRadiusGeoQuery;
    private GeoQuery mBigRadiusGeoQuery;
    /**
     * Centre the big query was last moved to; it is the reference point for the 2000 m threshold.
     */
    private Location mLastLocation;
    private BehaviorSubject<Map<String, Chap>> mInnerChapsObservable;
    private BehaviorSubject<Map<String, Chap>> mAllChapsObservable;
    private static DoubleRadiusGeoQuery instance;

    public static DoubleRadiusGeoQuery getInstance() {
        if (instance == null) {
            instance = new DoubleRadiusGeoQuery();
        }
        return instance;
    }

    private DoubleRadiusGeoQuery() {
        mGeoFire = new GeoFire(FirebaseDatabase.getInstance().getReference("/chap-placement/"));
        mInnerChapsObservable = BehaviorSubject.create();
        mAllChapsObservable = BehaviorSubject.create();
        // Registration lets onRefreshChapsEvent receive RefreshChapsEvent posts.
        EventBus.getDefault().register(this);
        // The location subject replays its latest value, so this subscriber gets the current fix
        // at once if one already exists.
        ChapLocationManager.getInstance().getLocationObservable().subscribe(
                (location) -> {
                    boolean shouldChangeBigRadius = false;
                    if(mLastLocation == null){
                        shouldChangeBigRadius = true;
                        mLastLocation = location;
                    }else {
                        // distanceTo gives metres. Example: the reference is A, and a fix 1500 m
                        // from A moves only the small query and keeps A. A later fix 2100 m from A
                        // also recentres the big query and becomes the new reference. Drift is
                        // therefore measured from the last recentre, not from the previous fix.
                        float distanceMoved = mLastLocation.distanceTo(location);
                        if(distanceMoved >= 2000.0F){
                            shouldChangeBigRadius = true;
                            mLastLocation = location;
                        }
                    }
                    if(shouldChangeBigRadius){
                        setBigRadiusLocation(location);
                    }
                    setSmallRadiusLocation(location);
                },
                err -> {
                });
    }

    public BehaviorSubject<Map<String, Chap>> getInnerChapsObservable() {
        return this.mInnerChapsObservable;
    }

    public BehaviorSubject<Map<String, Chap>> getAllChapsObservable() {
        return this.mAllChapsObservable;
    }

    void notifyInner(){
        this.mInnerChapsObservable.onNext(mInnerChaps);
    }

    void notifyOuter(){
        this.mAllChapsObservable.onNext(mAllChaps);
    }

    public void setSmallRadiusLocation(Location location){

        GeoLocation geo = new GeoLocation(location.getLatitude(), location.getLongitude());
        // The first call creates the query and attaches its listener. Later calls only recentre
        // it, and GeoFire then reports enter and exit for keys that cross the new boundary.
        if(mSmallRadiusGeoQuery == null) {
            mSmallRadiusGeoQuery = mGeoFire.queryAtLocation(geo, innerRadius);
            subscribeSmallRadius();
        }else {
            mSmallRadiusGeoQuery.setCenter(geo);
        }
    }

    public void setBigRadiusLocation(Location location){
        GeoLocation geo = new GeoLocation(location.getLatitude(), location.getLongitude());
        if(mBigRadiusGeoQuery == null) {
            // The resource integer is passed as the radius, so it is read as kilometres.
            mBigRadiusGeoQuery = mGeoFire.queryAtLocation(geo, ChapApplication.getInstance().getResources().getInteger(R.integer.query_radius));
            subscribeBigRadius();
        }else {
            mBigRadiusGeoQuery.setCenter(geo);
        }
    }

    void subscribeSmallRadius(){
        // Each call adds another listener to the query; onRefreshChapsEvent calls stop first, so
        // only one stays attached.
        mSmallRadiusGeoQuery.addGeoQueryEventListener(new ChapGeoQueryListener() {
            @Override
            protected void onChapEvent(String key, boolean entered) {
                // An entered chap is added only after FirebaseHelper decides it should be
                // processed; the callback runs asynchronously, so a chap that exited meanwhile is
                // skipped.
                if(entered){
                    mInnerKeys.add(key);
                    FirebaseHelper.showldProcessChap(key,(boolean showProcess, Chap chap) -> {
                        if(showProcess && mInnerKeys.contains(key)){
                            checkNotification(chap);
                            mInnerChaps.put(key, chap);
                            notifyInner();
                        }
                    });
                }else{
                    // Deleting the marker under /user-chap-notifications/<uid>/<key> lets the chap
                    // notify again if it re-enters the small radius. This step requires a
                    // signed-in user.
                    mInnerKeys.remove(key);
                    FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                    FirebaseDatabase.getInstance().getReference("/user-chap-notifications/").child(user.getUid()).child(key).removeValue();
                    mInnerChaps.remove(key);
                    notifyInner();
                }
            }
        });
    }

    void subscribeBigRadius(){
        // Mirrors the small-radius handling with the same late-callback check, but without
        // notifications or notification markers.
        mBigRadiusGeoQuery.addGeoQueryEventListener(new ChapGeoQueryListener() {
            @Override
            protected void onChapEvent(String key, boolean entered) {
                if(entered){
                    mAllKeys.add(key);
                    FirebaseHelper.showldProcessChap(key,(boolean showProcess, Chap chap) -> {
                        if(showProcess && mAllKeys.contains(key)) {
                            mAllChaps.put(key, chap);
                            notifyOuter();
                        }
                    });
                }else{
                    mAllKeys.remove(key);
                    mAllChaps.remove(key);
                    notifyOuter();
                }
            }
        });
    }

    /**
     * Shows a nearby notification for a chap of another user, once per chap,
     * if the user's push settings allow it.
     */
    void checkNotification(Chap chap){
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // Chaps placed by the current user are skipped, comparing the owner id to the uid
        // case-insensitively.
        if(!chap.getUser().equalsIgnoreCase(user.getUid())){
            // There is one marker per user and chap; its existence means the notification was
            // already shown.
            DatabaseReference notificationsReference = FirebaseDatabase.getInstance().getReference("/user-chap-notifications/").child(user.getUid()).child(chap.getId());
            notificationsReference.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if(!dataSnapshot.exists()){//check if we have already sent this notification
                        //We have not sent yet,
                        //check push notification settings
                        FirebaseHelper.getSettings((ChapUserSettings settings) -> {
                            if(shouldShowNotifications(settings, chap)){
                                //this chap passed the filter, lets send the push
                                //first mark this chap as notified by user
                                notificationsReference.setValue(true);
                                Notifications.showNearbyChapNotification(chap, ChapApplication.getInstance());
                            }
                        });
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }
    }

    /**
     * Emits only for a map that actually held the id. The key sets are left as they are, so a
     * query still counts the chap as inside until it exits.
     */
    public void forceDeleteChap(String id){
        if(mInnerChaps.remove(id)!=null){
            notifyInner();
        }
        if(mAllChaps.remove(id)!=null){
            notifyOuter();
        }
    }

    /**
     * Each category passes when its push flag is on or the chap is not of that type. Example: with
     * pushVideos false, a chap with a video URL gives notifyVideo false and the result is false;
     * with an empty video URL it passes. A private chap always passes notifyPublic and depends on
     * pushPrivate alone.
     */
    boolean shouldShowNotifications(ChapUserSettings settings, Chap chap){
        //Return false only if user explicitly doesn't want this type, otherwise return true
        boolean notifyCompany = settings.getPushCompanies() || !chap.getCompany();
        boolean notifyImage = settings.getPushImages() || TextUtils.isEmpty(chap.getImageURL());
        boolean notifyPublic = settings.getPushPublic() || chap.getPrivateChap();
        boolean notifyPrivate = settings.getPushPrivate() || !chap.getPrivateChap();
        boolean notifyVideo = settings.getPushVideos() || TextUtils.isEmpty(chap.getVideoURL());
        return notifyCompany && notifyImage && notifyPublic && notifyPrivate && notifyVideo;
    }

    /**
     * Reloads both lists, so that chaps are filtered again with the current settings: the queries
     * report every chap in range anew once their listeners are added again.
     */
    @Subscribe
    public void onRefreshChapsEvent(RefreshChapsEvent event) {
        // Listeners come off first, so no event refills the maps while they are cleared. The key
        // sets are kept; re-added listeners receive enter events for every key in range and re-run
        // approval.
        stop();
        mInnerChaps.clear();
        mAllChaps.clear();
        // Empty maps are emitted so subscribers drop the old chaps before the new ones arrive.
        notifyInner();
        notifyOuter();
        // A query exists only after the first fix, so before that there is nothing to resubscribe.
        if (mSmallRadiusGeoQuery != null) {
            subscribeSmallRadius();
        }
        if (mBigRadiusGeoQuery != null) {
            subscribeBigRadius();
        }
    }

    /**
     * Queries and their centres are kept. A later set*RadiusLocation call only recentres and adds
     * no listener, so after stop no events arrive until onRefreshChapsEvent reattaches them.
     */
    public void stop(){
        if(mBigRadiusGeoQuery != null) {
            mBigRadiusGeoQuery.removeAllListeners();
        }
        if(mSmallRadiusGeoQuery != null) {
            mSmallRadiusGeoQuery.removeAllListeners();
        }
    }

}
