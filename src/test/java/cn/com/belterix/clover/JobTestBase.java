/*
 * Provides the shared harness for the job tests, which Robolectric runs against the app. Before
 * each test it clears two static singletons and starts a new SchoolServer in a new temporary
 * directory. After each test it stops that server. Tests drive screens through startAs, follow,
 * click, fragmentOn and inWindow. All of these rest on waitFor, which idles the main looper and
 * polls a condition until it holds or 15 seconds pass. Results are read back from toasts, pop-up
 * windows and JSON fetched directly from the server with serverGet.
 */
package cn.com.belterix.clover;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.melvirix.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import cn.com.belterix.clover.utils.NativeUtils;
import cn.com.belterix.clover.view.Main;
import com.lidroid.xutils.db.DbManager;
import stubserver.SchoolServer;

/**
 * Base of the job tests: the app as Robolectric hosts it (its own AppContext and manifest), started
 * from AppStart, against the stand-in school server (stubs/server), which each test starts afresh on
 * the port of the app's host setting (beans.xml).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestBase {

    /**
     * Set before every test. A test that stops and restarts the server must assign the new
     * instance here, so that serverGet and host-based URLs reach it.
     */
    protected SchoolServer server;
    /**
     * Each test gets a new temporary directory, so no server starts with files that an earlier
     * test left in its directory.
     */
    private File serverDir;

    @Before
    public void startServer() throws Exception {
        // the app's singletons outlive a test's application in Robolectric's sandbox: forget the earlier one's
        for (Field f : new Field[] {NativeUtils.class.getDeclaredField("nativeUtils"),
                DbManager.class.getDeclaredField("cloverDbUtils")}) {
            // The fields are private statics, so access checks must be lifted first. Passing null
            // as the receiver works only because they are static.
            f.setAccessible(true);
            f.set(null, null);
        }
        // The server must be running before any activity is built, because AppStart talks to it as
        // soon as it starts.
        serverDir = Files.createTempDirectory("stubserver").toFile();
        server = SchoolServer.start(SchoolServer.DEFAULT_PORT, serverDir);
    }

    @After
    public void stopServer() {
        // The static stop takes no instance, so it does not depend on which server object the
        // field holds after a restart.
        SchoolServer.stop();
    }

    protected AppContext app() {
        // The cast holds only because Robolectric builds the application class declared in the
        // app's manifest.
        return (AppContext) RuntimeEnvironment.getApplication();
    }

    /** Stores what a former run leaves: the version seen (no intro) and, if given, the account. */
    protected void storeAccount(String username, String password) {
        AppContext.getSharedPreferenceUtils().put("key_version", "1.0");
        // A null username stores no account, so a test can skip the intro while staying logged
        // out. The password is stored exactly as given.
        if (username != null) {
            AppContext.getSharedPreferenceUtils().put("key_username", username);
            AppContext.getSharedPreferenceUtils().put("key_password", password);
        }
    }

    /** Runs the main looper and lets background work go on until the condition holds. */
    protected void waitFor(String what, Callable<Boolean> condition) {
        // The deadline is wall-clock time and is checked only after the condition fails, so a
        // condition that is already true still returns after 15 s have passed.
        long end = System.currentTimeMillis() + 15000;
        try {
            while (true) {
                // Idling first runs main-thread work posted by background threads before each
                // check of the condition.
                shadowOf(Looper.getMainLooper()).idle();
                if (Boolean.TRUE.equals(condition.call())) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    // fail throws an AssertionError, which is an Error rather than an Exception,
                    // so it passes the catch below unwrapped.
                    fail("timed out waiting for " + what);
                }
                // The real sleep gives background threads time to progress. The idleFor that
                // follows moves the looper's clock forward by the same 20 ms, so delayed posts
                // eventually fire.
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            }
        } catch (Exception e) {
            // An exception from the condition itself, or an interrupted sleep, fails the test with
            // the cause attached.
            throw new AssertionError(e);
        }
    }

    /** Waits until the activity starts another one of the given class and brings that one up. */
    protected <T extends Activity> T follow(final Activity from, final Class<T> cls) {
        // A one-element array lets the anonymous Callable hand the matching intent back to this
        // method.
        final Intent[] found = new Intent[1];
        waitFor(cls.getSimpleName() + " started", new Callable<Boolean>() {
            public Boolean call() {
                Intent next;
                // Each getNextStartedActivity call removes an intent from the queue. Intents for
                // other classes are therefore thrown away, and a later follow on the same activity
                // cannot see them.
                while ((next = shadowOf(from).getNextStartedActivity()) != null) {
                    // Matching is on the full class name. Intents without an explicit component,
                    // such as implicit actions, are skipped.
                    if (next.getComponent() != null && next.getComponent().getClassName().equals(cls.getName())) {
                        found[0] = next;
                        return true;
                    }
                }
                return false;
            }
        });
        // The target is built with the captured intent, so its extras arrive. setup takes it
        // through create, start and resume before it is returned.
        return Robolectric.buildActivity(cls, found[0]).setup().get();
    }

    /** The program's start with a stored account: AppStart checks it and opens Main. */
    protected Main startAs(String username, String password) {
        storeAccount(username, password);
        AppStart start = Robolectric.buildActivity(AppStart.class).setup().get();
        // AppStart decides where to go on its own. follow fails after 15 s if AppStart never
        // starts Main.
        return follow(start, Main.class);
    }

    /** Clicks a view of the activity by id. */
    protected void click(Activity activity, int id) {
        View v = activity.findViewById(id);
        // On a miss the failure names the resource entry, for example "view widget_footer_me",
        // which shows which id is absent from the current layout.
        assertNotNull("view " + activity.getResources().getResourceEntryName(id), v);
        v.performClick();
        // Idling runs the click's immediate consequences, such as started activities and fragment
        // transactions, before the caller inspects anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The fragment on top of the activity's fragment_container, once it is of the given class. */
    protected <F extends Fragment> F fragmentOn(final FragmentActivity activity, final Class<F> cls) {
        waitFor(cls.getSimpleName() + " shown", new Callable<Boolean>() {
            public Boolean call() {
                // findFragmentById returns the fragment most recently added to the container, so
                // the wait ends only when the top fragment is of cls.
                return cls.isInstance(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container));
            }
        });
        return cls.cast(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container));
    }

    /**
     * The first view of the class (and id, unless 0) in a shown pop-up window, once there is one: pop-ups
     * of the program may open in any order (the weekly ranking after the preload), so none is taken as the latest.
     */
    protected <V extends View> V inWindow(final Class<V> cls, final int id) {
        return inWindow(cls, id, null);
    }

    /** As inWindow(cls, id), the first view of the class that shows the text (unless null). */
    protected <V extends View> V inWindow(final Class<V> cls, final int id, final String text) {
        // found is overwritten for every root. It therefore ends up holding the match from the
        // first root that has one, or null if none does.
        final View[] found = new View[1];
        waitFor("a window with a " + cls.getSimpleName() + " " + text, new Callable<Boolean>() {
            public Boolean call() {
                // Walks every attached root view, including activity windows, dialogs and pop-up
                // windows, as the global window manager lists them.
                for (String name : WindowManagerGlobal.getInstance().getViewRootNames()) {
                    View root = WindowManagerGlobal.getInstance().getRootView(name);
                    // activities and dialogs have a DecorView; pop-ups don't
                    found[0] = root.getClass().getSimpleName().equals("DecorView") ? null : first(root, cls, id, text);
                    if (found[0] != null) {
                        return true;
                    }
                }
                return false;
            }
        });
        return cls.cast(found[0]);
    }

    /** The first view under v of the class, with the id (unless 0) and the text (unless null). */
    protected static View first(View v, Class<?> cls, int id, String text) {
        // The TextView cast is reached only when text is non-null. Passing text for a class that
        // isn't a TextView therefore throws ClassCastException.
        if (cls.isInstance(v) && (id == 0 || v.getId() == id)
                && (text == null || text.equals(((TextView) v).getText().toString()))) {
            return v;
        }
        // The search is depth-first, with children in index order. For a view that isn't a
        // ViewGroup the loop condition fails at once, so a non-matching leaf returns null.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = first(((ViewGroup) v).getChildAt(i), cls, id, text);
            if (f != null) {
                return f;
            }
        }
        return null;
    }

    /** The text of the latest toast (the app's FoxToast shows it in a view of its own). */
    protected String lastToast() {
        Toast t = ShadowToast.getLatestToast();
        // Looks for widget_toast_content in the toast's custom view. A toast with no view, or a
        // view without that id, falls back to the shadow's plain text.
        View v = t == null || t.getView() == null ? null : t.getView().findViewById(R.id.widget_toast_content);
        return v instanceof TextView ? ((TextView) v).getText().toString() : ShadowToast.getTextOfLatestToast();
    }

    /** A GET on the stand-in server, as JSON (services/lexin/... paths and the like). */
    protected JsonElement serverGet(String path) {
        try {
            // path is appended to the host string as it is, with no separator added between them.
            HttpURLConnection c = (HttpURLConnection) new URL(server.getHost() + path).openConnection();
            // getInputStream throws for an error status, such as 404 or 500. The catch below turns
            // that into a test failure.
            InputStream in = c.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            // Reads until read returns -1 at end of stream. The 8 KB buffer only limits how much
            // each read returns.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            // The body is decoded as UTF-8. A body that isn't JSON makes parseString throw, which
            // is reported as an AssertionError.
            return JsonParser.parseString(out.toString("UTF-8"));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
