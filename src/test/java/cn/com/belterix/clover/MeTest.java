/*
 * Covers the Me tab and the screens reached from it: profile card and space, message, privacy,
 * e-mail and language settings, the update check, the discover RSS list and the beans recharge.
 * Each test logs in through startAs with one of three stored accounts and walks from Main to the
 * screen under test with click and follow. It then acts on that screen's views and checks the
 * outcome both in the UI and on the server, through serverGet or a raw HTTP fetch. The private
 * helpers build the common paths and set the main field, which later follows start from. All
 * waiting goes through waitFor, so the app's background requests have up to 15 s.
 */
package cn.com.belterix.clover;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.lidroid.xutils.db.DbManager;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.melvirix.R;
import com.tools.SharedPreferenceUtils;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

import cn.com.belterix.aipay.LearnBeansFragment;
import cn.com.belterix.clover.common.listener.OnWebViewImageListener;
import cn.com.belterix.clover.model.NativeSetting;
import cn.com.belterix.clover.service.UpdateApkService;
import cn.com.belterix.clover.view.*;
import stubserver.SchoolServer;

/** The "Me" tab, profile and space, settings, update check, discover (RSS) and beans. */
public class MeTest extends JobTestBase {

    /**
     * These are all the switches the toggle test walks through. Each must start checked and is
     * turned off in this order, then must read back unchecked on a new screen.
     */
    private static final int[] TOGGLES = {R.id.view_settings_sound, R.id.view_settings_vibration,
            R.id.view_tween_notice, R.id.view_info_notice, R.id.view_me_notice, R.id.view_group_msg,
            R.id.view_weike_notice, R.id.view_homework_notice, R.id.view_exam_notice};

    /**
     * Searches the window's decor view, which includes the activity's own layout and its header.
     */
    private static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    private static String text(View v, int id) {
        // The cast assumes the id names a TextView. An id missing from the layout makes
        // findViewById return null and the call fail.
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Set by meTab or directly by a test. Helpers that go on from Main, such as profile and
     * settings, follow from it, so it must be set first.
     */
    private Main main;

    private Main meTab(String user, String pw) {
        main = startAs(user, pw);
        // The footer click switches Main to its Me tab, which holds the photo and header settings
        // buttons used by the helpers below.
        click(main, R.id.widget_footer_me);
        return main;
    }

    private SignatureActivity profile(String user, String pw) {
        click(meTab(user, pw), R.id.view_settings_photo);
        // The card's data loads asynchronously. A non-empty school name is taken as the sign that
        // the profile has arrived.
        final SignatureActivity card = follow(main, SignatureActivity.class);
        waitFor("profile", new Callable<Boolean>() {
            public Boolean call() {
                return text(card, R.id.school_tv).length() > 0;
            }
        });
        return card;
    }

    private SystemSettingsView settings(String user, String pw) {
        click(meTab(user, pw), R.id.widget_header_setting);
        return follow(main, SystemSettingsView.class);
    }

    private GeneralSettingsView general(String user, String pw) {
        SystemSettingsView s = settings(user, pw);
        // Only the general row of the settings screen leads to the message, privacy and language
        // screens.
        click(s, R.id.settings_general);
        return follow(s, GeneralSettingsView.class);
    }


    /**
     * Only the newest toast is compared. If another toast follows the expected one before a check,
     * the wait misses it and times out.
     */
    private void waitToast(final String toast) {
        waitFor(toast, new Callable<Boolean>() {
            public Boolean call() {
                return toast.equals(lastToast());
            }
        });
    }

    private void waitFinished(final Activity a) {
        waitFor(a.getClass().getSimpleName() + " finished", new Callable<Boolean>() {
            public Boolean call() {
                // isFinishing turns true once the screen calls finish, so this waits for the
                // screen to close itself after its work is done.
                return a.isFinishing();
            }
        });
    }

    /** Opens row 1 (the first item under the list's header) of a list screen. */
    private void openFirstRow(final Activity a, int listId) {
        final ListView list = (ListView) a.findViewById(listId);
        waitFor("rows", new Callable<Boolean>() {
            public Boolean call() {
                // The list has data only once the adapter count exceeds the number of headers.
                // With one header, the count must reach 2.
                return list.getAdapter().getCount() > list.getHeaderViewsCount();
            }
        });
        // Position 1 is the first data row only when exactly one header sits above it. The view
        // passed is a fresh one built by the adapter, not the view on screen.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
    }

    private byte[] cover() throws Exception {
        // Fetched as raw bytes, not JSON, so the before-and-after comparison is on the image
        // content itself.
        InputStream in = new URL(server.getHost() + "space/1001/frontcover").openStream();
        byte[] b = in.readAllBytes();
        in.close();
        return b;
    }

    @Test
    public void profileCardShowsTheUsersData() {
        SignatureActivity card = profile("teacher", "teacher123");
        // The expected strings must match the profile data the server holds for the teacher
        // account.
        assertEquals("Li Wei", text(card, R.id.settings_profiles_user_name));
        assertEquals("Riverside School", text(card, R.id.school_tv));
        assertTrue(text(card, R.id.settings_profiles_class_tv).contains("Grade 1 Class 1"));
        assertEquals("Teaching is learning twice.", text(card, R.id.setttings_profiles_sign_tv));
    }

    @Test
    public void newSignatureIsStoredAndShown() {
        SignatureActivity card = profile("teacher", "teacher123");
        click(card, R.id.view_settings_signature_ll);
        PublishSignActivity publish = follow(card, PublishSignActivity.class);
        ((EditText) publish.findViewById(R.id.publish_sign_content)).setText("Maths every day");
        // The header action button saves the signature. The screen closes only after the save
        // finishes, which waitFinished waits for.
        click(publish, R.id.widget_header_tweet_text_operate);
        waitFinished(publish);
        // The server returns the saved signature in the status field of this endpoint.
        assertEquals("Maths every day", serverGet("services/lexin/user/1001/signature")
                .getAsJsonObject().get("status").getAsString());
        // Resuming the card by hand makes it reload the signature, as would happen on returning
        // from the publish screen.
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(card);
        assertEquals("Maths every day", text(card, R.id.setttings_profiles_sign_tv));
    }

    @Test
    public void coverBackgroundChanges() throws Exception {
        SignatureActivity card = profile("teacher", "teacher123");
        click(card, R.id.view_settings_profiles_room_ll);
        UserCenterRoom room = follow(card, UserCenterRoom.class);
        click(room, R.id.front_cover);
        ChangeBackgroudActivity change = follow(room, ChangeBackgroudActivity.class);
        GridView grid = (GridView) change.findViewById(R.id.widget_class_pics_album_gridview);
        // Picks the grid picture at position 1, which opens the preview for that picture.
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
        PreviewActivity preview = follow(change, PreviewActivity.class);
        // The snapshot is taken before "use" is clicked, so the later comparison shows the cover
        // on the server changed.
        byte[] before = cover();
        click(preview, R.id.preview_use);
        waitFinished(preview);
        assertEquals(1, shadowOf(preview).getResultCode());
        assertFalse(Arrays.equals(before, cover()));
    }

    @Test
    public void eachNotificationToggleIsSavedAndReadBack() {
        GeneralSettingsView general = general("student", "student123");
        click(general, R.id.view_settings_new_msg_remind);
        SettingsMessageView msg = follow(general, SettingsMessageView.class);
        for (int id : TOGGLES) {
            assertTrue(((CheckBox) msg.findViewById(id)).isChecked());
            // Each click unchecks the box, and the change must reach both the server and the local
            // database.
            click(msg, id);
        }
        waitFor("all switches off on the server", new Callable<Boolean>() {
            public Boolean call() {
                JsonObject cfg = serverGet("services/lexin/user/1002/preload?types=notice_config")
                        .getAsJsonObject().getAsJsonObject("noticeConfig");
                // The check passes when no "true" appears anywhere in the serialized noticeConfig.
                // Flags that are false or absent both pass.
                return !cfg.toString().contains("true");
            }
        });
        waitFor("all switches stored", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Reads the row stored in the app's own database for this user. Serializing it
                // with Gson allows the same "no true left" check.
                Object stored = DbManager.getCloverDbUtils(app()).findFirst(NativeSetting.class,
                        WhereBuilder.b("userId", "=", "1002"));
                return stored != null && !new Gson().toJson(stored).contains("true");
            }
        });
        // Reopening builds a new SettingsMessageView, so its switch states come from storage
        // rather than from the old screen's widgets.
        click(general, R.id.view_settings_new_msg_remind);
        SettingsMessageView again = follow(general, SettingsMessageView.class);
        for (int id : TOGGLES) {
            // The assertion message is the switch's resource entry name, which tells which toggle
            // failed to stay off.
            assertFalse(again.getResources().getResourceEntryName(id), ((CheckBox) again.findViewById(id)).isChecked());
        }
    }

    /** The privacy screen, once its settings are loaded (the row is hidden for every role, its opener still works). */
    private SettingsPrivacyView privacy(GeneralSettingsView general) {
        click(general, R.id.view_settings_privacy);
        final SettingsPrivacyView privacy = follow(general, SettingsPrivacyView.class);
        waitFor("privacy loaded", new Callable<Boolean>() {
            public Boolean call() {
                // Radio buttons reflect the stored settings only after loading_box is gone.
                // Clicking earlier could be overwritten when the load completes.
                return privacy.findViewById(R.id.loading_box).getVisibility() == View.GONE;
            }
        });
        return privacy;
    }

    private void waitPrivacy(final String uid, final String field, final int value) {
        waitFor(field + " on the server", new Callable<Boolean>() {
            public Boolean call() {
                // Polls the server's privacy record until the field equals value. After zone_self
                // is clicked for 1001, spacePrivacy must read 3.
                return serverGet("services/lexin/user/" + uid + "/privacy").getAsJsonObject().get(field).getAsInt() == value;
            }
        });
    }

    @Test
    public void privacyChangeReachesTheServer() {
        click(privacy(general("teacher", "teacher123")), R.id.view_settings_privacy_zone_self);
        waitPrivacy("1001", "spacePrivacy", 3);
    }

    @Test
    public void parentsChatMessageChoicesAreStoredAndShownAgain() {
        GeneralSettingsView general = general("parent", "parent123");
        click(privacy(general), R.id.view_settings_privacy_chat_self);
        waitPrivacy("1003", "messagePrivacy", 2);
        // privacy clicks the row again and follows a new screen, so the checked button reflects
        // the settings as reloaded.
        SettingsPrivacyView again = privacy(general);
        assertTrue(((RadioButton) again.findViewById(R.id.view_settings_privacy_chat_self)).isChecked());
        // The choice is switched back the other way, so a screen that always showed one fixed
        // choice would fail one of the two checks.
        click(again, R.id.view_settings_privacy_chat_classmates);
        waitPrivacy("1003", "messagePrivacy", 1);
        assertTrue(((RadioButton) privacy(general).findViewById(R.id.view_settings_privacy_chat_classmates)).isChecked());
    }

    @Test
    public void emailChangeIsStoredAndAMalformedAddressRefused() {
        SystemSettingsView settings = settings("student", "student123");
        click(settings, R.id.settings_email);
        ModifyMail mail = follow(settings, ModifyMail.class);
        EditText address = (EditText) mail.findViewById(R.id.et_email);
        // An address without a domain must be refused on the device, before any request is sent.
        address.setText("zhang.xiao@");
        click(mail, R.id.widget_header_tweet_text_operate);
        // Checked right after the click with no wait, so the refusal must happen synchronously in
        // the click handler.
        assertEquals(mail.getString(R.string.warn_email_invalid_input), lastToast());
        address.setText("zhang.xiao@school.example");
        click(mail, R.id.widget_header_tweet_text_operate);
        waitFinished(mail);
        // The server keeps the new address under needConfirmEmail, as an address waiting to be
        // confirmed.
        assertEquals("zhang.xiao@school.example", serverGet("services/lexin/u/1002/info")
                .getAsJsonObject().get("needConfirmEmail").getAsString());
        // Robolectric does not deliver results between separately built activities. receiveResult
        // hands the closed screen's result intent to the settings screen's result handler.
        shadowOf(settings).receiveResult(mail.getIntent(), Activity.RESULT_OK, shadowOf(mail).getResultIntent());
        // endsWith allows the label to put a prefix in front of the address.
        assertTrue(text(settings, R.id.settings_email_tv).endsWith("zhang.xiao@school.example"));
    }

    @Test
    public void languageSwitchRestartsMainInTheChosenLanguage() {
        GeneralSettingsView general = general("teacher", "teacher123");
        click(general, R.id.view_settings_language);
        SettingLanguage language = follow(general, SettingLanguage.class);
        // Choosing Chinese makes the language screen start Main again, and that new Main is then
        // followed.
        click(language, R.id.setting_language_zh);
        main = follow(language, Main.class);
        // Both the app's own language field and the locale in the resources' configuration must
        // have changed.
        assertEquals("zh", app().language);
        assertEquals("zh", app().getResources().getConfiguration().locale.getLanguage());
        click(main, R.id.widget_footer_me);
        click(main, R.id.widget_header_setting);
        SystemSettingsView s = follow(main, SystemSettingsView.class);
        click(s, R.id.settings_general);
        // The label is read on a newly built settings chain, so it comes from the changed
        // configuration.
        assertEquals(s.getString(R.string.view_settings_language_ch),
                text(follow(s, GeneralSettingsView.class), R.id.view_settings_language_tv));
    }

    @Test
    public void updateCheckFindsNoneWhenEqualThenDownloadsAndOpensANewerOne() throws Exception {
        SystemSettingsView settings = settings("teacher", "teacher123");
        click(settings, R.id.settings_update);
        // While the server's apkVersion equals the installed version, the check ends in the
        // "latest version" toast.
        waitToast(settings.getString(R.string.view_about_lastest_version));
        // Raising the server's version makes the next check offer an update in a confirm dialog,
        // whose text begins with the new version.
        server.setSetting("apkVersion", "2.0");
        click(settings, R.id.settings_update);
        waitFor("new version offered", new Callable<Boolean>() {
            public Boolean call() {
                Dialog d = ShadowDialog.getLatestDialog();
                return d != null && d.isShowing() && ((TextView) d.findViewById(R.id.dialog_confirm_content))
                        .getText().toString().startsWith("Version 2.0");
            }
        });
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_positive).performClick();
        Intent download;
        do {
            // Started services are drained until UpdateApkService appears. The loop relies on the
            // service having been started at least once.
            download = shadowOf(app()).getNextStartedService();
        } while (!UpdateApkService.class.getName().equals(download.getComponent().getClassName()));
        // The service receives both the version to fetch and the server host, taken from the
        // intent extras.
        assertEquals("2.0", download.getStringExtra("key_update_version"));
        assertEquals(server.getHost(), download.getStringExtra("key_update_url"));
        // The version label still shows the installed version while the download is pending.
        assertEquals("Version 1.0", text(settings, R.id.settings_version_tv));
        // the service enqueues the download; DownloadManager puts the bytes where it was told and reports
        Robolectric.buildService(UpdateApkService.class, download).create().startCommand(0, 1);
        // The service keeps the DownloadManager id under this key in the account_download
        // preferences, which is how the matching request is found.
        long id = SharedPreferenceUtils.getInstances("account_download", app()).getLong(UpdateApkService.KEY_NAME_DOWNLOAD_ID);
        DownloadManager.Request request = shadowOf((DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(id);
        File apk = new File(shadowOf(request).getDestination().getPath());
        // Writes a file at the request's destination, as the download manager would, so the
        // completion handling finds a file there.
        Files.write(apk.toPath(), new byte[] {'P', 'K'});
        // Completion is reported with the same id the service enqueued.
        app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
        Intent open;
        do {
            // Started activities are drained until the ACTION_VIEW intent that opens the
            // downloaded file.
            open = shadowOf(app()).getNextStartedActivity();
        } while (!Intent.ACTION_VIEW.equals(open.getAction()));
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The file URI together with the package-archive type is what hands the download to the
        // system installer.
        assertEquals(Uri.fromFile(apk), open.getData());
        assertEquals("application/vnd.android.package-archive", open.getType());
    }

    @Test
    public void rssListOpensAFeedsItemsAndAnItemOpensInTheWebView() throws Exception {
        main = startAs("parent", "parent123");
        click(main, R.id.widget_footer_discover);
        click(main, R.id.discover_rss);
        RssListView feeds = follow(main, RssListView.class);
        // Opens the first feed. Its items then load on a separate screen.
        openFirstRow(feeds, R.id.view_rss_listview);
        RssContentListView items = follow(feeds, RssContentListView.class);
        // The item screen's header title is the chosen feed's name.
        assertEquals("School news", text(items, R.id.widget_header_title));
        openFirstRow(items, R.id.view_rss_listview);
        FleafWebView web = follow(items, FleafWebView.class);
        WebView page = (WebView) web.findViewById(R.id.web_view);
        // The web view loads the share page built from the host, feed/share/ and the item's id.
        assertEquals(server.getHost() + "feed/share/6001", shadowOf(page).getLastLoadedUrl());
        assertEquals("Sports day...", text(web, R.id.widget_header_title));
        // a picture tap: the page script reaches only the bridge's annotated methods
        Object bridge = shadowOf(page).getJavascriptInterface("mWebViewImageListener");
        Method tap = bridge.getClass().getMethod("onImageClick", String.class);
        assertTrue(tap.isAnnotationPresent(JavascriptInterface.class));
        ((OnWebViewImageListener) bridge).onImageClick(server.getHost() + "resource/view/img_src/5001");
        assertEquals(GalleryViewActivity.class.getName(),
                shadowOf(web).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rechargeStaysUnpaid() {
        click(meTab("student", "student123"), R.id.beanView);
        // The beans screen is a fragment inside Main, not a separate activity, so it is awaited in
        // fragment_container.
        fragmentOn(main, LearnBeansFragment.class);
        final TextView balance = (TextView) main.findViewById(R.id.lb_balance);
        // Waits until at least one recharge option view has been added to lb_options.
        waitFor("options", new Callable<Boolean>() {
            public Boolean call() {
                return ((android.view.ViewGroup) main.findViewById(R.id.lb_options)).getChildCount() > 0;
            }
        });
        click(main, R.id.lb_recharge);
        // The toast carries the failed payment's text, and the balance stays at 0.
        waitToast("payment not received");
        assertEquals("0", balance.getText().toString());
        // lbCount from the signature endpoint is the server's bean count. It must still be 0 after
        // the unpaid recharge.
        assertEquals(0, serverGet("services/lexin/user/1002/signature").getAsJsonObject().get("lbCount").getAsInt());
    }

    // ---- the rules and error paths under these jobs ----

    @Test
    public void emailOfAnotherUserIsRefusedWithTheServersMessage() {
        SystemSettingsView settings = settings("student", "student123");
        click(settings, R.id.settings_email);
        ModifyMail mail = follow(settings, ModifyMail.class);
        ((EditText) mail.findViewById(R.id.et_email)).setText("li.wei@riverside.example");
        click(mail, R.id.widget_header_tweet_text_operate);
        // The toast text comes from the server's response, not from a local string resource.
        waitToast("e-mail address already in use");
        assertFalse(mail.isFinishing());
        // When the server refuses the address, nothing is written to the local confirmEmail
        // preference.
        assertEquals("", AppContext.getSharedPreferenceUtils().getString("confirmEmail", ""));
    }

    @Test
    public void unreachableFeedsShowTheErrorViewAndRetryLoadsThem() throws Exception {
        main = startAs("parent", "parent123");
        click(main, R.id.widget_footer_discover);
        // The server is stopped after Main is up but before the feed list loads, so the list's own
        // request is the one that fails.
        SchoolServer.stop();
        click(main, R.id.discover_rss);
        final RssListView feeds = follow(main, RssListView.class);
        waitFor("error view", new Callable<Boolean>() {
            public Boolean call() {
                return feeds.findViewById(R.id.view_http_err).getVisibility() == View.VISIBLE;
            }
        });
        // A failed load shows both the error view and the network error toast.
        assertEquals(feeds.getString(R.string.ex_network_error), lastToast());
        // Restarted on the same port, so the app's host setting still points at it. The field is
        // reassigned so serverGet reaches the new instance.
        server = SchoolServer.start(SchoolServer.DEFAULT_PORT, Files.createTempDirectory("stubserver").toFile());
        // refresh_page retries the load. Rows appearing and a feed opening prove the retry reached
        // the restarted server.
        click(feeds, R.id.refresh_page);
        openFirstRow(feeds, R.id.view_rss_listview);
        follow(feeds, RssContentListView.class);
    }
}
