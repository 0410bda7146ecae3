/*
 * Runs the app's start-up chain as an executable test that asserts nothing. It can first store an
 * earlier login taken from system properties, then builds AppStart. After that it keeps building
 * whatever activity the current screen starts, until no new one appears within 5 seconds. Each
 * hop, the final screen and that screen's fragment in fragment_container are printed to stdout.
 */
package cn.com.belterix.clover;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.melvirix.R;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The README's start command: the stand-in school server, then AppStart as Robolectric hosts it,
 * following each screen the program starts by itself, and the screen reached printed. A former
 * login is given with -Dclover.user=... -Dclover.password=...; without it the run is a first run.
 *
 *   mvn -o test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false [-Dclover.user=teacher -Dclover.password=teacher123]
 */
public class Launch extends JobTestBase {

    @Test
    public void launch() throws Exception {
        // Without clover.user nothing is stored, not even the version key, so AppStart sees a
        // first run.
        String user = System.getProperty("clover.user");
        if (user != null) {
            // If only the user property is given, the password passed along is null and is stored
            // as given.
            storeAccount(user, System.getProperty("clover.password"));
        }
        Activity screen = Robolectric.buildActivity(AppStart.class).setup().get();
        System.out.println("Clover: AppStart against " + server.getHost());
        Intent next;
        // Each pass replaces screen with the newly built activity, so only one chain is followed.
        // The loop ends only when the latest screen starts nothing within 5 s.
        while ((next = nextScreen(screen)) != null) {
            System.out.println("Clover: " + screen.getClass().getSimpleName() + " -> "
                    + next.getComponent().getShortClassName());
            // The class is loaded by its name from the intent. asSubclass throws if that class
            // isn't an Activity. The same intent is passed on so its extras reach the new screen.
            screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
        }
        // Only a FragmentActivity can report a fragment in the container. Any other screen prints
        // just its class name.
        Fragment shown = screen instanceof FragmentActivity ? ((FragmentActivity) screen)
                .getSupportFragmentManager().findFragmentById(R.id.fragment_container) : null;
        System.out.println("Clover: screen reached: " + screen.getClass().getSimpleName()
                + (shown == null ? "" : " showing " + shown.getClass().getSimpleName()));
    }

    /** The screen started last by the given one, or null after 5 s without a new one. */
    private Intent nextScreen(Activity screen) throws InterruptedException {
        // The 5 s window starts over for every screen, so reaching the last screen always takes at
        // least 5 s more.
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            // Each pass moves the looper's clock 50 ms but sleeps only 20 ms of real time. A 3000
            // ms delayed post is therefore reached after 60 passes, about 1.2 s of real sleeping.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // Only the first queued intent is taken. Any others the screen started stay queued and
            // are never followed.
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(20);
        }
        return null;
    }
}
