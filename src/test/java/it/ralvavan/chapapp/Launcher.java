/*
 * Starts the backend server on the port taken from the app's own api_base_url string and boots the
 * test host, then launches SplashActivity with a launcher intent, as the system would. While the
 * current screen is finishing, the loop takes the next started intent from TestHost.nextStarted(),
 * builds that activity class by name and repeats. It stops on the first screen that stays open, or
 * on a finishing one if nothing more was started. print then walks that screen's view tree depth
 * first and writes each visible, non-empty text view to standard output.
 */
package it.ralvavan.chapapp;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import chapbackend.ChapBackendServer;

/**
 * The app's start: does the host's part (the ChapService backend at the app's setting, the
 * permission prompts answered with grants), launches SplashActivity with the launcher intent and
 * prints the screen that shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        // The port comes from the same URL the app calls, so the server listens where the app
        // connects; Uri.getPort returns -1 when the URL has no explicit port.
        ChapBackendServer.start(Uri.parse(TestHost.app().getString(R.string.api_base_url)).getPort());
        TestHost.boot();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(TestHost.app(), SplashActivity.class.getName());
        Activity screen = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        TestHost.idle();
        // Follow the screens the app opens, as the system would.
        for (Intent next; screen.isFinishing() && (next = TestHost.nextStarted()) != null; ) {
            // asSubclass throws ClassCastException if the started component is not an Activity.
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            screen = Robolectric.buildActivity(type, next).setup().get();
            TestHost.idle();
        }
        StringBuilder out = new StringBuilder("Screen: " + screen.getClass().getName() + "\n");
        print(screen.getWindow().getDecorView(), out);
        System.out.println(out);
    }

    private static void print(View view, StringBuilder out) {
        // An invisible or gone view is skipped together with its whole subtree, because children
        // are only reached through the recursion below.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons extend TextView, so their labels are printed too; an empty text adds no line.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  [").append(view.getClass().getSimpleName()).append("] ")
                    .append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
