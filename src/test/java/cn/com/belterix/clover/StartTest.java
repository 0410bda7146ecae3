/*
 * Drives the app's start-up and account flows end to end under Robolectric. Each test builds the
 * launch activity or the login screen, types into fields, taps views and follows the activities
 * they start, then checks shared preferences and what the server now answers through serverGet.
 * Work that goes to the server runs in the background, so the tests wait with waitFor before
 * asserting, while checks made before any request are asserted at once. The tests rely on fixed
 * accounts, such as teacher with user id 1001, student with 1002 and newcomer with 1008, and on
 * the server's matching classes, schools and ads. The private helpers at the end hold the login
 * path, text entry, message reading, tab lookup and the header menu that several tests share.
 */
package cn.com.belterix.clover;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.zxing.CaptureActivity;
import com.melvirix.R;
import com.widget.path.PathMenuWindow;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import cn.com.belterix.clover.common.SettingManager;
import cn.com.belterix.clover.entity.ActivenessClassItem;
import cn.com.belterix.clover.entity.ActivenessPowerUser;
import cn.com.belterix.clover.view.ActivenessMainView;
import cn.com.belterix.clover.view.ActivenessWeekDetailView;
import cn.com.belterix.clover.view.FleafWebView;
import cn.com.belterix.clover.view.IntroduceView;
import cn.com.belterix.clover.view.JoinClassByCodeActivity;
import cn.com.belterix.clover.view.LoginView;
import cn.com.belterix.clover.view.Main;
import cn.com.belterix.clover.view.MeView;
import cn.com.belterix.clover.view.QRClassActivity;
import cn.com.belterix.clover.view.QRGroupActivity;
import cn.com.belterix.clover.view.ResetPatternActivity;
import cn.com.belterix.clover.view.SmsPatternActivity;
import cn.com.belterix.clover.view.fragment.PerfectInfoFragment;
import cn.com.belterix.clover.view.fragment.RecentMessageFragment;

/**
 * Inherits startAs, follow, click, type-free helpers such as waitFor, inWindow, fragmentOn,
 * storeAccount, serverGet, app() and the server field from JobTestBase, so each test begins from
 * whatever state that base prepares.
 */
public class StartTest extends JobTestBase {

    @Test
    public void firstRunShowsTheIntro() {
        // Unlike loginView(), nothing is stored through storeAccount first, and with this setup
        // the launcher goes to the intro rather than to login.
        AppStart start = Robolectric.buildActivity(AppStart.class).setup().get();
        IntroduceView intro = follow(start, IntroduceView.class);
        // The extra defaults to false when absent, so this passes only if the launcher put it on
        // the intent as true.
        assertTrue(intro.getIntent().getBooleanExtra("key_welcome_back", false));
        // The first launch must have written the version key, read back here as 1.0.
        assertEquals("1.0", AppContext.getSharedPreferenceUtils().getString("key_version"));
    }

    @Test
    public void storedAccountReachesMain() {
        // The user id read back shows the stored credentials were accepted, teacher mapping to
        // 1001.
        Main main = startAs("teacher", "teacher123");
        assertEquals("1001", AppContext.getSharedPreferenceUtils().getString("key_user_id"));
        assertNotNull(main.findViewById(com.melvirix.R.id.view_main_real_tab_content));
    }

    @Test
    public void noStoredAccountLeadsToLogin() {
        // Reaching login without a failed attempt leaves the message view hidden.
        LoginView login = loginView();
        assertEquals(View.GONE, login.findViewById(R.id.view_login_msg).getVisibility());
    }

    @Test
    public void rightPasswordReachesMainWithItsTabs() {
        LoginView login = loginView();
        type(login, R.id.view_login_username, "student");
        type(login, R.id.view_login_password, "student123");
        click(login, R.id.view_login_submit);
        // follow yields the Main that the submit started; the stored user id then shows which
        // account the server matched.
        Main main = follow(login, Main.class);
        assertEquals("1002", AppContext.getSharedPreferenceUtils().getString("key_user_id"));
        // Main opens on the recent-messages tab, and the Me footer swaps the fragment in the same
        // container, which tab reads.
        assertTrue(tab(main) instanceof RecentMessageFragment);
        click(main, R.id.widget_footer_me);
        assertTrue(tab(main) instanceof MeView);
    }

    @Test
    public void firstLoginOnTheDeviceShowsTheGuideOnce() {
        LoginView login = loginView();
        type(login, R.id.view_login_username, "teacher");
        type(login, R.id.view_login_password, "teacher123");
        click(login, R.id.view_login_submit);
        follow(login, Main.class);
        // The guide text must appear in some window after the first login on this device.
        inWindow(TextView.class, 0, login.getString(R.string.guide_interaction));
        // logged out and in again: Main is not told to show it
        LoginView again = Robolectric.buildActivity(LoginView.class).setup().get();
        type(again, R.id.view_login_password, "teacher123");
        click(again, R.id.view_login_submit);
        waitFor("the second login", again::isFinishing);
        // The guide flag is kept per user, keyed by the user id followed by the suffix; false
        // after the second login means the guide is shown once only.
        assertFalse(AppContext.getSharedPreferenceUtils().getBoolean("1001" + SettingManager.SHOW_GUIDE_KEY_SUFFIX));
    }

    @Test
    public void normalSizeAdShowsAsABannerInTheConversations() {
        Main main = startAs("teacher", "teacher123");
        ListView list = (ListView) main.findViewById(R.id.view_conversation_list);
        // Waits until the list has a second header, the banner, which arrives only after the ad is
        // fetched.
        waitFor("the banner", () -> list.getHeaderViewsCount() == 2);
        // With headers the adapter positions start with the header views, so position 1 is the
        // banner; its freshly built view carries its own click listener.
        list.getAdapter().getView(1, null, list).performClick();
        Intent web = follow(main, FleafWebView.class).getIntent();
        // The banner opens a web view whose URL is built on the server host.
        assertEquals(server.getHost() + "app/notices", web.getStringExtra("key_url"));
        assertEquals("Reading week", web.getStringExtra("key_title"));
    }

    @Test
    public void emptyFieldAndWrongPasswordStayOnLogin() {
        final LoginView login = loginView();
        type(login, R.id.view_login_username, "student");
        // With the password empty the refusal happens before any request, so the message is
        // checked without waiting.
        click(login, R.id.view_login_submit);
        assertEquals(login.getString(R.string.ex_password_not_found), message(login));
        type(login, R.id.view_login_password, "wrong");
        click(login, R.id.view_login_submit);
        // A wrong password needs the server's answer, so this waits for the refusal text to
        // appear.
        waitFor("refusal", new Callable<Boolean>() {
            public Boolean call() {
                return login.getString(R.string.ex_login_failed_username_or_password_invalide).equals(message(login));
            }
        });
        // No started activity and an unfinished screen show that a refused login goes nowhere.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
    }

    @Test
    public void newcomerChoosesASchoolThenReachesMain() {
        // An account with no name or school yet, so the launcher shows profile completion instead
        // of Main.
        storeAccount("newcomer", "newcomer123");
        AppStart start = Robolectric.buildActivity(AppStart.class).setup().get();
        View form = fragmentOn(start, PerfectInfoFragment.class).getView();
        ((EditText) form.findViewById(R.id.perfect_info_name)).setText("Sun Lei");
        form.findViewById(R.id.perfect_info_submit).performClick();
        // Submitting a name without a school is refused on the spot with the no-school message.
        assertEquals(start.getString(R.string.no_school_id),
                ((TextView) form.findViewById(R.id.perfect_info_msg)).getText().toString());
        form.findViewById(R.id.perfect_info_school_search).performClick();
        final ListView schools = (ListView) form.findViewById(R.id.perfect_info_school_list);
        waitFor("schools", new Callable<Boolean>() {
            public Boolean call() {
                // The adapter stays null until the search result arrives; two schools are
                // expected.
                return schools.getAdapter() != null && schools.getCount() == 2;
            }
        });
        // Position 1 picks the second school, whose id 2 is then checked on the server and in
        // preferences.
        schools.performItemClick(null, 1, 1);
        form.findViewById(R.id.perfect_info_submit).performClick();
        follow(start, Main.class);
        // The profile is read back from the server to show the name and school were sent, not only
        // kept locally.
        JsonObject info = serverGet("services/lexin/u/1008/info").getAsJsonObject();
        assertEquals("Sun Lei", info.get("name").getAsString());
        assertEquals("2", info.get("schoolId").getAsString());
        assertEquals("2", AppContext.getSharedPreferenceUtils().getString("key_user_school_id"));
    }

    @Test
    public void joiningAClassByItsCode() throws Exception {
        // the newcomer with a name and a school, but no class yet
        HttpURLConnection c = (HttpURLConnection) new URL(server.getHost()
                + "services/lexin/user/1008/update/baseinfo?name=Sun").openConnection();
        c.setRequestMethod("POST");
        // The name is set straight on the server over HTTP, and the school joined below, before
        // the app starts; the POST must answer 200.
        assertEquals(200, c.getResponseCode());
        serverGet("services/lexin/user/1008/join/school/1");
        Main main = startAs("newcomer", "newcomer123");
        click(main, R.id.widget_footer_me);
        click(main, R.id.view_class_file_ll);
        // The user has no class yet, so the class-file entry asks first; the positive button leads
        // to joining by code.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_positive).performClick();
        final JoinClassByCodeActivity join = follow(main, JoinClassByCodeActivity.class);
        // An unknown code makes the screen show the server's refusal, and the known code R1C1 then
        // joins class 51 and finishes the screen.
        type(join, R.id.join_class_code, "NOPE");
        click(join, R.id.join_class_submit);
        waitFor("refusal", new Callable<Boolean>() {
            public Boolean call() {
                return join.findViewById(R.id.join_class_msg).isShown();
            }
        });
        assertEquals("no class or child with the code NOPE",
                ((TextView) join.findViewById(R.id.join_class_msg)).getText().toString());
        type(join, R.id.join_class_code, "R1C1");
        click(join, R.id.join_class_submit);
        waitFor("class joined", new Callable<Boolean>() {
            public Boolean call() {
                return join.isFinishing();
            }
        });
        // The class id must be stored locally and on the server alike.
        assertEquals("51", AppContext.getSharedPreferenceUtils().getString("key_class_id"));
        assertEquals("51", serverGet("services/lexin/u/1008/info").getAsJsonObject().get("classId").getAsString());
    }

    @Test
    public void registrationLeadsToProfileCompletion() {
        final LoginView login = loginView();
        // Registration is a second page of the same LoginView activity, so its fields are found on
        // login.
        click(login, R.id.view_login_regist);
        type(login, R.id.view_regist_username, "teacher");
        type(login, R.id.view_regist_password, "sunlei123");
        // teacher already exists, so registration is refused and the refusal shows in the login
        // message view.
        click(login, R.id.view_regist_submit);
        waitFor("refusal", new Callable<Boolean>() {
            public Boolean call() {
                return "user name already taken".equals(message(login));
            }
        });
        type(login, R.id.view_regist_username, "sunlei");
        click(login, R.id.view_regist_submit);
        // A successful registration shows profile completion on the same activity, without
        // starting a new one.
        fragmentOn(login, PerfectInfoFragment.class);
        assertEquals("sunlei", AppContext.getSharedPreferenceUtils().getString("key_username"));
        // The validator now calls sunlei taken, which shows the account was created on the server.
        assertEquals("user name already taken",
                serverGet("services/lexin/register/validate/username?username=sunlei").getAsJsonObject()
                        .get("message").getAsString());
    }

    @Test
    public void logoutFromProfileCompletionBackToLogin() {
        storeAccount("newcomer", "newcomer123");
        AppStart start = Robolectric.buildActivity(AppStart.class).setup().get();
        // The header back button on profile completion asks for confirmation before logging out.
        fragmentOn(start, PerfectInfoFragment.class).getView().findViewById(R.id.header_back).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_positive).performClick();
        follow(start, LoginView.class);
        // The default of "" makes a removed key count as a cleared password too.
        assertTrue(AppContext.getSharedPreferenceUtils().getString("key_password", "").isEmpty());
    }

    @Test
    public void scanFromTheMenuComesBackToMain() {
        Main main = startAs("teacher", "teacher123");
        menuAction(main, PathMenuWindow.MenuAction.SCAN);
        // Scanning starts CaptureActivity for a result, and the test plays the scanner by handing
        // a result back.
        ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK,
                new Intent().putExtra("result", server.getHost() + "join?param=R1C2"));
        assertEquals("R1C2", follow(main, QRClassActivity.class).getIntent().getStringExtra("classCode"));
    }

    @Test
    public void forgottenPasswordResetBySmsCodeLogsIn() {
        LoginView login = loginView();
        type(login, R.id.view_login_username, "student");
        click(login, R.id.view_login_forgot);
        // Forgot opens a popup window whose entry leads to the password reset screen.
        shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.id_dialog_passcode_reset).performClick();
        ResetPatternActivity reset = follow(login, ResetPatternActivity.class);
        // For this account the email way of resetting is hidden, so only SMS is tried.
        assertEquals(View.GONE, reset.findViewById(R.id.id_passcode_reset_pattern_email).getVisibility());
        click(reset, R.id.id_passcode_reset_pattern_sms);
        SmsPatternActivity sms = follow(reset, SmsPatternActivity.class);
        click(sms, R.id.sms_pattern_get_code);
        // The server keeps the code it sent to that number, and the test reads it back instead of
        // receiving a message.
        waitFor("the SMS code", () -> server.sentCaptcha("13800000002") != null);
        type(sms, R.id.sms_pattern_code, server.sentCaptcha("13800000002"));
        type(sms, R.id.sms_pattern_password, "fresh123");
        click(sms, R.id.sms_pattern_submit);
        // A dialog appears once the server accepts the reset.
        waitFor("the reset", () -> ShadowDialog.getLatestDialog() != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_positive).performClick();
        // Confirming the dialog goes back to login, where the new password must reach Main.
        LoginView again = follow(sms, LoginView.class);
        type(again, R.id.view_login_username, "student");
        type(again, R.id.view_login_password, "fresh123");
        click(again, R.id.view_login_submit);
        follow(again, Main.class);
    }

    @Test
    public void activenessRankFromMainAndACheerRaisesAClass() {
        Main main = startAs("student", "student123");
        // After Main starts, a popup with the weekly ranking list appears once the ranking is
        // loaded.
        waitFor("the weekly ranking", () -> shadowOf(app()).getLatestPopupWindow() != null && shadowOf(app())
                .getLatestPopupWindow().getContentView().findViewById(R.id.activeness_rank_popup_list) != null);
        View popup = shadowOf(app()).getLatestPopupWindow().getContentView();
        // The popup ranking holds three classes.
        assertEquals(3, ((ListView) popup.findViewById(R.id.activeness_rank_popup_list)).getCount());
        popup.findViewById(R.id.activeness_rank_popup_more).performClick();
        ActivenessMainView view = follow(main, ActivenessMainView.class);
        ListView mine = (ListView) view.findViewById(R.id.activeness_my_class_list);
        waitFor("my class", () -> mine.getCount() == 1);
        mine.getAdapter().getView(0, null, mine).findViewById(R.id.activeness_cheer_bt).performClick();
        // getIsSupport turns true once the server records the cheer; the row is then built again
        // so the new values show.
        waitFor("the cheer", () -> ((ActivenessClassItem) mine.getItemAtPosition(0)).getIsSupport());
        // Grade 1 Class 1 (68) and a cheer (5) pass Grade 1 Class 2 (70.5)
        View row = mine.getAdapter().getView(0, null, mine);
        // The score is shown with two decimals and the class is now ranked first.
        assertEquals("73.00", ((TextView) row.findViewById(R.id.class_activeness_percent_tv)).getText().toString());
        assertEquals("1", ((TextView) row.findViewById(R.id.week_rank_num_tv)).getText().toString());
        row.performClick();
        ActivenessWeekDetailView week = follow(view, ActivenessWeekDetailView.class);
        ListView cheers = (ListView) week.findViewById(R.id.activeness_power_list);
        waitFor("the class's cheers", () -> cheers.getCount() == 1);
        // The cheering user appears in the class's list of cheers.
        assertEquals("Zhang Xiao", ((ActivenessPowerUser) cheers.getItemAtPosition(0)).getUname());
        // The summary string takes the score text and the rank as its arguments.
        assertEquals(week.getString(R.string.start_activeness_week_summary, "73.00", 1),
                ((TextView) week.findViewById(R.id.activeness_week_summary)).getText().toString());
    }

    @Test
    public void scanningAGroupCodeJoinsTheGroup() {
        Main main = startAs("chen", "chen123");
        menuAction(main, PathMenuWindow.MenuAction.SCAN);
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("result", "{\"groupCode\":\"g112\",\"id\":\"112\",\"name\":\"Class 1 parents\"}"));
        QRGroupActivity join = follow(main, QRGroupActivity.class);
        click(join, R.id.qr_group_join);
        waitFor("the join", join::isFinishing);
        assertEquals("joined Class 1 parents", lastToast());
        waitFor("the group list", () -> app().getForumList() != null && app().getForumList().size() == 2);
        assertEquals(2, serverGet("services/lexin/forum/1004/list").getAsJsonObject().getAsJsonArray("list").size());
    }

    @Test
    public void refusedStoredPasswordAsksToLogInAgain() {
        // a former login stored the name and school; the password has changed since
        storeAccount("teacher", "old-password");
        // Name and school are stored as after a complete profile, so the launcher aims for Main
        // while the password is still being checked.
        AppContext.getSharedPreferenceUtils().put("key_name", "Li Wei");
        AppContext.getSharedPreferenceUtils().put("key_user_school_id", "1");
        // a check slower than the 10 s timer: the timer opens Main, and the late refusal opens nothing more
        final List<Runnable> held = new ArrayList<Runnable>();
        // Tasks handed to the AsyncTask executor during setup are only collected in held, so the
        // password check stalls; the override is cleared right after.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        AppStart slow = Robolectric.buildActivity(AppStart.class).setup().get();
        ShadowPausedAsyncTask.overrideExecutor(null);
        // Advancing the main looper 10 s fires the launcher's timer, which opens Main while the
        // check is still held.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(Main.class.getName(), shadowOf(slow).getNextStartedActivity().getComponent().getClassName());
        // The held checks now run late, and their refusal arrives after Main has been opened.
        for (Runnable check : held) {
            check.run();
        }
        // Idling delivers whatever the late tasks posted back to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        // The late refusal must start no further screen.
        assertNull(shadowOf(slow).getNextStartedActivity());
        // A second launch with the check running normally, which this time answers before the
        // timer.
        final AppStart start = Robolectric.buildActivity(AppStart.class).setup().get();
        waitFor("the check", new Callable<Boolean>() {
            public Boolean call() {
                return start.isFinishing();
            }
        });
        // the last screen started is the one shown
        Intent last = shadowOf(start).getNextStartedActivity();
        assertEquals(LoginView.class.getName(), last.getComponent().getClassName());
        // Building LoginView with the started intent lets its extras drive the relogin message and
        // the prefilled username.
        LoginView login = Robolectric.buildActivity(LoginView.class, last).setup().get();
        assertEquals(login.getString(R.string.relogin_dialog_content), message(login));
        assertEquals("teacher", ((EditText) login.findViewById(R.id.view_login_username)).getText().toString());
    }

    private LoginView loginView() {
        // With no account stored, the launcher goes straight to login.
        storeAccount(null, null);
        return follow(Robolectric.buildActivity(AppStart.class).setup().get(), LoginView.class);
    }

    private void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private String message(Activity activity) {
        // The same message view shows refusals for both the login and the registration pages.
        return ((TextView) activity.findViewById(R.id.view_login_msg)).getText().toString();
    }

    private Object tab(Main main) {
        // The current tab is whatever fragment sits in Main's tab container.
        return main.getSupportFragmentManager().findFragmentById(R.id.view_main_real_tab_content);
    }

    /** Opens the "+" menu of Main's header and taps its entry for the action. */
    private void menuAction(Main main, PathMenuWindow.MenuAction action) {
        click(main, R.id.widget_header_plus);
        // The menu is the first GridView found in a popup window.
        GridView grid = inWindow(GridView.class, 0);
        for (int i = 0; i < grid.getCount(); i++) {
            // Entries are matched by action, not position, so their order in the grid does not
            // matter.
            if (((PathMenuWindow.PathMenuBean) grid.getItemAtPosition(i)).getAction() == action) {
                grid.performItemClick(null, i, i);
                // Idling lets the entry's action run before the caller checks what was started.
                shadowOf(android.os.Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached only when no entry carries the action.
        fail("no menu entry " + action);
    }
}
