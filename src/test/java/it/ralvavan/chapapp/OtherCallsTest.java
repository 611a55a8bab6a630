/*
 * Robolectric tests for assorted app calls outside the main screens: a file download served by a
 * local HTTP server, a profile read, a Realm change stream, per-user click counting, a radius
 * check, two custom views, and the geo query's delete and stop. setUp boots the test host and
 * registers Ann before every test, and the user registered last is the one the app code then acts
 * for. Asynchronous work is driven by TestHost.idle or idleUntil, so each assertion runs only
 * after the pending callbacks have delivered their results.
 */
package it.ralvavan.chapapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import io.reactivex.disposables.Disposable;
import io.realm.Realm;
import io.realm.RealmResults;
import it.ralvavan.chapapp.ar.GWPageIndicator;
import it.ralvavan.chapapp.file.FileDownloader;
import it.ralvavan.chapapp.firebase.ChapRepository;
import it.ralvavan.chapapp.firebase.FirebaseHelper;
import it.ralvavan.chapapp.firebase.model.ChapUser;
import it.ralvavan.chapapp.firebase.geofire.DoubleRadiusGeoQuery;
import it.ralvavan.chapapp.firebase.model.Chap;
import it.ralvavan.chapapp.realm.RxRealm;
import it.ralvavan.chapapp.realm.UserSettings;
import it.ralvavan.chapapp.utils.Geo;

@RunWith(RobolectricTestRunner.class)
public class OtherCallsTest {

    private FirebaseUser mUser;

    @Before
    public void setUp() {
        TestHost.boot();
        mUser = TestHost.register("fb1", "Ann");
    }

    @Test
    public void downloadsAServedFileAndReportsAnUnreachableOne() throws Exception {
        // Port 0 lets the system pick a free port on the loopback address, and the URLs below read
        // that port back from getAddress(); the second argument 0 leaves the connection backlog at
        // the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Every request for /clip.mp4 gets a 200 with the ten bytes of "clip bytes", and the
        // length is sent up front so the client receives a fixed-length body.
        server.createContext("/clip.mp4", exchange -> {
            byte[] body = "clip bytes".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The device's shared storage has its camera folder.
        new File(android.os.Environment.getExternalStorageDirectory(), "DCIM").mkdirs();
        List<Object> reports = new ArrayList<>();
        // Both callbacks append to one list, so its order tells which download reported what;
        // onDownloadError records whether it ran on the main looper's thread, which the last
        // assertion depends on.
        FileDownloader.FileDownloaderListener listener = new FileDownloader.FileDownloaderListener() {
            @Override
            public void onDownloadComplete(File file) {
                reports.add(file);
            }

            @Override
            public void onDownloadError() {
                reports.add(android.os.Looper.getMainLooper().isCurrentThread() ? "error" : "error off the main thread");
            }
        };
        // The server is stopped in finally so a failed wait cannot leave the port bound; stopping
        // it here is also what makes the second download below fail.
        try {
            FileDownloader.downloadFileToCache("http://localhost:" + server.getAddress().getPort() + "/clip.mp4",
                    TestHost.app(), listener);
            // Waits until the listener has made its first report.
            TestHost.idleUntil(() -> !reports.isEmpty());
        } finally {
            server.stop(0);
        }
        // The first report must be the File itself; a ClassCastException here means the download
        // reported an error instead.
        File file = (File) reports.get(0);
        // The file is expected in a chap folder directly under the DCIM folder created above, and
        // it must hold exactly the served body.
        assertEquals("chap", file.getParentFile().getName());
        assertEquals("DCIM", file.getParentFile().getParentFile().getName());
        assertEquals("clip bytes", new String(Files.readAllBytes(file.toPath())));

        // The same URL again, but nothing listens on that port any more, so only onDownloadError
        // can fire.
        FileDownloader.downloadFileToCache("http://localhost:" + server.getAddress().getPort() + "/clip.mp4",
                TestHost.app(), listener);
        TestHost.idleUntil(() -> reports.size() == 2);
        // The plain "error" string, not the off-thread variant, shows the error is delivered on
        // the main thread.
        assertEquals("error", reports.get(1));
    }

    @Test
    public void savedProfileReadsBackWithServerTimes() {
        // A one-element array lets the anonymous listener pass its result out of the callback.
        ChapUser[] read = new ChapUser[1];
        FirebaseHelper.getUserProfile(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                read[0] = dataSnapshot.getValue(ChapUser.class);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        // The listener's callback runs while the host is idled, so read[0] is filled before the
        // assertions.
        TestHost.idle();
        assertEquals("Ann", read[0].getUsername());
        // Both times come back as Long, so the server timestamps stored for the profile were
        // resolved to numbers rather than left as placeholders.
        assertTrue(read[0].getLastLoginTime() instanceof Long);
        assertTrue(read[0].getRegistrationTime() instanceof Long);
    }

    @Test
    public void rxRealmEmitsNowAndOnEveryChangeUntilDisposed() {
        // Writes the settings row with the tutorial flag false, so the first emission sees false.
        MainScreenTest.settings(false);
        try (Realm realm = Realm.getDefaultInstance()) {
            RealmResults<UserSettings> results = realm.where(UserSettings.class).findAll();
            List<Boolean> seen = new ArrayList<>();
            // first(null) returns the given default on empty results, so the lambda relies on the
            // row written above to avoid a null dereference.
            Disposable disposable = RxRealm.fromResults(results).subscribe(r -> seen.add(r.first(null).isTutorialShown()));
            // One value right after subscribe: the current results are emitted synchronously,
            // before any change happens.
            assertEquals(1, seen.size());
            MainScreenTest.settings(true);
            // The change notification for the second write reaches the subscriber only once the
            // host is idled.
            TestHost.idle();
            assertEquals(true, seen.get(1));
            // After dispose the third write is not delivered, so the count stays at two.
            disposable.dispose();
            MainScreenTest.settings(false);
            TestHost.idle();
            assertEquals(2, seen.size());
        }
    }

    @Test
    public void aPreviewCountsOneClickPerUser() {
        // Two processPreview calls by Ann for c1 must leave numberOfClicks at 1, because a user's
        // repeated previews do not count again.
        ChapRepository repository = new ChapRepository();
        repository.processPreview("c1");
        TestHost.idle();
        repository.processPreview("c1");
        TestHost.idle();
        assertEquals(1L, TestHost.read("/chaps-metadata/c1/numberOfClicks"));
        // Registering Ben makes him the acting user; his first preview of the same chap raises the
        // count to 2.
        TestHost.register("fb2", "Ben");
        new ChapRepository().processPreview("c1");
        TestHost.idle();
        assertEquals(2L, TestHost.read("/chaps-metadata/c1/numberOfClicks"));
    }

    @Test
    public void isInRadiusIsStrictAtTheRadius() {
        // 0.001 degrees of latitude north of the centre is about 111 m; the exact distance comes
        // from SphericalUtil so the radii below straddle it by 1 m and by 1 mm.
        LatLng center = new LatLng(45, 9);
        LatLng north = new LatLng(45.001, 9);
        double distance = com.google.maps.android.SphericalUtil.computeDistanceBetween(center, north);
        assertTrue(Geo.isInRaius(center, north, (float) distance + 1));
        assertFalse(Geo.isInRaius(center, north, (float) distance - 0.001f));
        Location here = new Location("gps");
        here.setLatitude(45);
        here.setLongitude(9);
        // Same point with radius 0: a distance of 0 is not below 0, so the check is strict and a
        // zero radius contains nothing.
        assertFalse(Geo.isInRaius(here, here, 0));
    }

    @Test
    public void shadowCircleLabelDrawsItsText() {
        // Layout gives the view a 400 by 400 size; without it draw would request a zero-size
        // bitmap, which Bitmap.createBitmap rejects.
        ShadowCircleLabel label = new ShadowCircleLabel(TestHost.app());
        label.layout(0, 0, 400, 400);
        Bitmap empty = draw(label);
        label.setText("3");
        // Any pixel difference from the blank render shows the text is painted.
        assertFalse(draw(label).sameAs(empty));
    }

    /**
     * Renders a view at its laid-out size into an ARGB_8888 bitmap so two renders can be compared
     * with sameAs; the view must have been laid out first.
     */
    private static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void pageIndicatorFollowsItsPager() {
        ViewPager pager = new ViewPager(TestHost.app());
        GWPageIndicator indicator = new GWPageIndicator(TestHost.app());
        // The indicator is bound before the pager has an adapter, which checks that it picks up an
        // adapter set later.
        indicator.layout(0, 0, 300, 40);
        indicator.setViewPager(pager);
        Bitmap none = draw(indicator);
        // Three pages, each a bare View used as its own key, which is why isViewFromObject
        // compares by identity.
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return 3;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View page = new View(container.getContext());
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        Bitmap first = draw(indicator);
        // Gaining three pages must change the drawing from the no-adapter render.
        assertFalse(first.sameAs(none));
        pager.setCurrentItem(2);
        // Moving to the last page changes the drawing again, so the indicator follows the current
        // item.
        assertFalse(draw(indicator).sameAs(first));
    }

    @Test
    public void applicationSharesOneProxyAndLogsItsHashKey() {
        // assertSame checks instance identity, so both calls must return one shared proxy.
        assertSame(ChapApplication.getProxy(TestHost.app()), ChapApplication.getProxy(TestHost.app()));
        ChapApplication.getInstance().printHashKey(TestHost.app());
        boolean logged = false;
        // The loop ORs over every line logged under the tag Chap, so any one line starting with
        // printHashKey() is enough to pass.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Chap")) {
            logged |= item.msg.startsWith("printHashKey()");
        }
        assertTrue(logged);
    }

    @Test
    public void forceDeleteDropsAChapAndStopDetachesTheQueries() {
        // Ben is registered first to own the chap, then Ann again so she is the user the query
        // runs for.
        String ben = TestHost.register("fb2", "Ben").getUid();
        TestHost.register("fb1", "Ann");
        // The chap near sits 5 * MapTest.M north of the location set next, and is expected in both
        // the inner and the all-chaps maps.
        TestHost.placeChap("near", ben, MapTest.LAT + 5 * MapTest.M, MapTest.LON, false, false);
        TestHost.locate(MapTest.LAT, MapTest.LON);
        DoubleRadiusGeoQuery query = DoubleRadiusGeoQuery.getInstance();
        // Idling lets the query's results for the current location arrive before the maps are
        // read.
        TestHost.idle();
        Map<String, Chap> inner = query.getInnerChapsObservable().getValue();
        assertTrue(inner.containsKey("near") && query.getAllChapsObservable().getValue().containsKey("near"));
        // forceDeleteChap removes the key from both maps at once; no idle is needed before the
        // asserts.
        query.forceDeleteChap("near");
        assertFalse(query.getInnerChapsObservable().getValue().containsKey("near"));
        assertFalse(query.getAllChapsObservable().getValue().containsKey("near"));

        // After stop, a new chap and a moved location must not reach the all-chaps map, which
        // still keeps its last non-null value.
        query.stop();
        TestHost.placeChap("later", ben, MapTest.LAT - 5 * MapTest.M, MapTest.LON, false, false);
        TestHost.locate(MapTest.LAT + 1 * MapTest.M, MapTest.LON);
        assertFalse(query.getAllChapsObservable().getValue().containsKey("later"));
        assertNotEquals(null, query.getAllChapsObservable().getValue());
    }
}
