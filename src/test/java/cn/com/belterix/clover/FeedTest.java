/*
 * Drives the class feed screens end to end under Robolectric against the running stub school
 * server. Each test logs in with the inherited startAs, clicks its way through Main to a screen,
 * acts on its views, then polls with waitFor until the app's state or the server's JSON shows the
 * effect. The app's shared tweet list, app().getTweetItems(), is the model the helpers read: item
 * finds a TweetItem by id, row turns it into an adapter position, and openFeed waits until the
 * list is filled and no refresh is running. Publishing goes openPublisher, then pick (which does
 * the album picker's work by hand), then the send button, then upload, which runs UploadService
 * itself because Robolectric only records service starts. post writes to the server directly to
 * seed or change data behind the app's back.
 */
package cn.com.belterix.clover;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elrazo.multiselectalbum.AlbumActivity;
import com.elrazo.multiselectalbum.AlbumFileUtils;
import com.elrazo.multiselectalbum.Bimp;
import com.elrazo.multiselectalbum.ImageGridActivity;
import com.google.gson.JsonObject;
import com.melvirix.R;
import com.widget.path.PathMenuWindow.MenuAction;
import com.widget.path.PathMenuWindow.PathMenuBean;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import cn.com.belterix.clover.album.tools.UIhelper;
import cn.com.belterix.clover.manager.utils.Constants;
import cn.com.belterix.clover.model.MediaState;
import cn.com.belterix.clover.model.TweetItem;
import cn.com.belterix.clover.service.PlayerService;
import cn.com.belterix.clover.service.UploadService;
import cn.com.belterix.clover.view.ClassPictureView;
import cn.com.belterix.clover.view.GalleryViewActivity;
import cn.com.belterix.clover.view.Main;
import cn.com.belterix.clover.view.NotePubView;
import cn.com.belterix.clover.view.PublishPicture;
import cn.com.belterix.clover.view.RelatedMeActivity;
import cn.com.belterix.clover.view.ReportView;
import cn.com.belterix.clover.view.TweetCommentView;
import cn.com.belterix.clover.view.TweetPubView;
import cn.com.belterix.clover.view.TweetView;
import cn.com.belterix.clover.view.ViewDraftBox;
import cn.com.belterix.clover.widget.xlistview.IXListView;
import cn.com.belterix.clover.widget.xlistview.IXListViewFooter;
import stubserver.SchoolServer;
import uk.co.senab.photoview.PhotoView;

/** The class feed, comments, praise, votes, publishing, what relates to me, class album, gallery. */
public class FeedTest extends JobTestBase {

    /**
     * Path prefix of the server's feed and user services; every URL built here by post, serverGet
     * or tweet starts with it.
     */
    private static final String LEXIN = "services/lexin/";
    /**
     * Base64 text that is decoded with java.util.Base64 and written to disk wherever a test needs
     * a picture file.
     */
    private static final String PNG =
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==";

    @Test
    public void feedListsTheServersTweetsAndPages() throws Exception {
        // Sixteen tweets are one more than the first page holds (15 are asserted below), so the
        // list must offer a further page.
        for (int i = 1; i <= 16; i++) {
            post(LEXIN + "feed/1001/publish", "type=tweet&content=Paged+" + i);
        }
        TweetView feed = openFeed(startAs("teacher", "teacher123"));
        // Only the first page is loaded so far: 15 of the 16 new tweets plus the seeded items.
        assertEquals(15, app().getTweetItems().size());
        // Items come newest first, so index 0 is the tweet posted last, "Paged 16".
        View newest = row(feed, app().getTweetItems().get(0).getId());
        assertEquals("Paged 16", text(newest, R.id.tweet_words));
        assertFalse(text(newest, R.id.tweet_time).isEmpty());
        ListAdapter a = list(feed).getAdapter();
        // The footer is the adapter's last view, so getView at getCount() - 1 returns it rather
        // than a tweet row.
        final IXListViewFooter footer = (IXListViewFooter) a.getView(a.getCount() - 1, null, list(feed));
        assertTrue(footer.isShowing());
        // Clicking the footer loads the next page; the footer hides once the last page has
        // arrived, which is what the wait polls for.
        footer.performClick();
        waitFor("last page", new Callable<Boolean>() {
            public Boolean call() {
                return !footer.isShowing();
            }
        });
        // the 16 new ones and the 7 seeded tweets, notes, notices and votes the teacher sees
        assertEquals(23, app().getTweetItems().size());
    }

    @Test
    public void commentIsStoredAndListed() {
        // Seeded item 6001 starts with three comments, so a new one makes four.
        TweetCommentView detail = openDetail(startAs("teacher", "teacher123"), "6001");
        ListView comments = (ListView) detail.findViewById(R.id.tweet_comment_listview);
        waitRows("comments", comments, 3);
        comment(detail, "See you next year");
        waitRows("comment listed", comments, 4);
        // The new comment is the fourth entry of the server's comment list (index 3), after the
        // three seeded ones.
        assertEquals("See you next year", serverGet(LEXIN + "feed/6001/comments/1").getAsJsonArray().get(3)
                .getAsJsonObject().get("content").getAsString());
    }

    @Test
    public void commentOnARemovedItemIsRefusedWithTheServersMessage() throws Exception {
        final TweetCommentView detail = openDetail(startAs("teacher", "teacher123"), "6009");
        // Waiting for the first load to end means the app has read the item before it is deleted,
        // so the comment below goes to an item the server no longer has.
        waitFor("detail read", new Callable<Boolean>() {
            public Boolean call() {
                return !((IXListView) detail.findViewById(R.id.tweet_comment_listview)).isRefreshing();
            }
        });
        // Removes item 6009 on the server without the app knowing.
        post(LEXIN + "user/1005/feed/6009/delete", "");
        comment(detail, "Well done");
        waitFor("refusal", new Callable<Boolean>() {
            public Boolean call() {
                // The toast carries the server's own refusal text unchanged.
                return "this item no longer exists".equals(lastToast());
            }
        });
        // After the refusal the detail shows no comment rows, headers and footers excluded by
        // rows.
        assertEquals(0, rows((ListView) detail.findViewById(R.id.tweet_comment_listview)));
    }

    @Test
    public void praiseChangesTheTweet() {
        TweetView feed = openFeed(startAs("teacher", "teacher123"));
        // Praise is sent from the feed row itself, not from the detail screen.
        row(feed, "6009").findViewById(R.id.tweet_praise).performClick();
        waitFor("praised", new Callable<Boolean>() {
            public Boolean call() {
                // The in-memory item flips to loved only after the server's answer is applied.
                return item("6009").isLove();
            }
        });
        // The server's count is 2 after one click, so the seeded item already had one praise.
        assertEquals(2, tweet("6009").get("praiseCount").getAsInt());
        // The row is built again from the updated item, which proves the view reads the new count.
        assertEquals("2", text(row(feed, "6009"), R.id.tweet_praise));
    }

    @Test
    public void voteChangesTheTweet() {
        TweetCommentView detail = openDetail(startAs("teacher", "teacher123"), "6005");
        final ViewGroup options = (ViewGroup) detail.findViewById(R.id.tweet_vote_box);
        // Options load with the detail; option 1 is clicked below, so the box needs more than one
        // child first.
        waitFor("options", new Callable<Boolean>() {
            public Boolean call() {
                return options.getChildCount() > 1;
            }
        });
        options.getChildAt(1).performClick();
        waitFor("vote shown", new Callable<Boolean>() {
            public Boolean call() {
                // The check mark on the option is the app's sign that its vote was accepted.
                return options.getChildAt(1).findViewById(R.id.vote_option_check).getVisibility() == View.VISIBLE;
            }
        });
        JsonObject vote = tweet("6005").getAsJsonObject("vote");
        // The server marks option 1 as voted by this user.
        assertTrue(vote.getAsJsonArray("options").get(1).getAsJsonObject().get("voted").getAsBoolean());
    }

    @Test
    public void relatedMeListsWhatRelatesToTheUser() {
        Main main = startAs("teacher", "teacher123");
        click(main, R.id.widget_footer_me);
        click(main, R.id.view_settings_related_me_ll);
        RelatedMeActivity related = follow(main, RelatedMeActivity.class);
        // two comments on the teacher's items, two praises of them and a mention
        waitRows("rows", (ListView) related.findViewById(R.id.view_tweets_listview), 5);
    }

    @Test
    public void notePublishedWithPictureReachesTheFeed() throws Exception {
        Main main = startAs("teacher", "teacher123");
        // MenuAction.EASSY is the path menu entry that opens the note publisher.
        NotePubView pub = openPublisher(main, MenuAction.EASSY, NotePubView.class);
        words(pub, R.id.view_tweet_publish_content_input, "Our class garden");
        // One picture with a .png name, so the note is sent with a single picture.
        pick(pub, ".png");
        // The header button sends; it hands the note to UploadService, which upload then runs.
        click(pub, R.id.widget_header_plain);
        upload();
        // The newest note on the server's list is index 0.
        JsonObject note = serverGet(LEXIN + "feed/1001/list?type=note").getAsJsonArray().get(0).getAsJsonObject();
        assertEquals("Our class garden", note.get("content").getAsString());
        assertEquals(1, note.getAsJsonArray("pictures").size());
        // Opening the feed reloads it, so the new note shows as the first item.
        openFeed(main);
        assertEquals("Our class garden", app().getTweetItems().get(0).getWords());
        assertEquals(1, app().getTweetItems().get(0).getPictures().size());
    }

    @Test
    public void classNoticePublishedWithPictureReachesTheFeed() throws Exception {
        Main main = startAs("teacher", "teacher123");
        TweetPubView pub = openPublisher(main, MenuAction.CLASS_NOTICE, TweetPubView.class);
        words(pub, R.id.publish_title, "Trip");
        words(pub, R.id.view_tweet_publish_content_input, "Bring a hat");
        pick(pub, ""); // a picture file without an extension
        click(pub, R.id.widget_header_plain);
        upload();
        JsonObject notice = serverGet(LEXIN + "feed/1001/list?type=notice").getAsJsonArray().get(0).getAsJsonObject();
        assertEquals("Trip", notice.get("title").getAsString());
        assertEquals(1, notice.getAsJsonArray("pictures").size());
        TweetView feed = openFeed(main);
        // The row is found by the id the server gave the new notice.
        assertEquals("Trip", text(row(feed, notice.get("id").getAsString()), R.id.tweet_title));
    }

    @Test
    public void emptyNoteIsRefused() {
        NotePubView pub = openPublisher(startAs("teacher", "teacher123"), MenuAction.EASSY, NotePubView.class);
        click(pub, R.id.widget_header_plain);
        // The refusal happens before any sending: a toast, no service start, and the publisher
        // stays open.
        assertEquals(pub.getString(R.string.ex_note_content_not_found), lastToast());
        // uploadStarted returns null when no UploadService start was recorded at all.
        assertNull(uploadStarted());
        assertFalse(pub.isFinishing());
    }

    @Test
    public void failedUploadStaysInTheDraftBoxAndIsResent() throws Exception {
        Main main = startAs("teacher", "teacher123");
        NotePubView pub = openPublisher(main, MenuAction.EASSY, NotePubView.class);
        words(pub, R.id.view_tweet_publish_content_input, "Written offline");
        // With the server down the upload fails and the note must land in the draft box.
        SchoolServer.stop();
        click(pub, R.id.widget_header_plain);
        // The service is run directly here, because upload waits for the success toast that never
        // comes.
        Robolectric.buildService(UploadService.class, uploadStarted()).create().startCommand(0, 1);
        click(main, R.id.widget_footer_me);
        click(main, R.id.view_settings_draft_box);
        final ViewDraftBox drafts = follow(main, ViewDraftBox.class);
        final ListView list = (ListView) drafts.findViewById(R.id.draft_box_list);
        waitFor("draft not sent", new Callable<Boolean>() {
            public Boolean call() {
                // Exactly one draft, and its status line shows the failed text.
                return rows(list) == 1 && drafts.getString(R.string.draft_box_failed)
                        .equals(text(list.getAdapter().getView(0, null, list), R.id.draft_status));
            }
        });
        // A fresh server on the default port with an empty temporary data folder; stored in server
        // so post builds its URLs from the new instance.
        server = SchoolServer.start(SchoolServer.DEFAULT_PORT, Files.createTempDirectory("again").toFile());
        // Each draft row has its own resend button; row 0 is the failed note.
        list.getAdapter().getView(0, null, list).findViewById(R.id.draft_resend).performClick();
        upload();
        // The fresh server has only the resent note, so it is index 0.
        assertEquals("Written offline", serverGet(LEXIN + "feed/1001/list?type=note").getAsJsonArray().get(0)
                .getAsJsonObject().get("content").getAsString());
        // A draft that was sent leaves the box.
        waitRows("draft gone", list, 0);
    }

    @Test
    public void classAlbumShowsAnUploadedPicture() throws Exception {
        Main main = startAs("teacher", "teacher123");
        click(main, R.id.widget_footer_me);
        click(main, R.id.view_class_album_ll);
        ClassPictureView album = follow(main, ClassPictureView.class);
        GridView albums = (GridView) album.findViewById(R.id.class_album_grid);
        // The seeded class has one album holding two pictures.
        waitRows("albums", albums, 1);
        albums.performItemClick(null, 0, 0);
        GridView pictures = (GridView) album.findViewById(R.id.class_picture_grid);
        waitRows("pictures", pictures, 2);
        click(album, R.id.widget_header_plus);
        // The plus button opens a popup window; its publish item starts PublishPicture for a
        // result.
        inWindow(View.class, R.id.item_pop_publish).performClick();
        // peek leaves the started intent in place for follow, yet gives the request code needed to
        // return the result below.
        int request = shadowOf(album).peekNextStartedActivityForResult().requestCode;
        final PublishPicture pub = follow(album, PublishPicture.class);
        pick(pub, ".png");
        click(pub, R.id.widget_header_plain);
        waitFor("uploaded", new Callable<Boolean>() {
            public Boolean call() {
                return pub.isFinishing();
            }
        });
        // Robolectric does not pass the result back by itself, so the publisher's result code is
        // handed to the album by hand.
        shadowOf(album).callOnActivityResult(request, shadowOf(pub).getResultCode(), null);
        waitRows("picture shown", pictures, 3);
        // the open gallery survives a rotation, which rebuilds the screen from its saved state
        pictures.performItemClick(null, 0, 0);
        // Runs pending main-thread work so the gallery is open before the state is saved.
        shadowOf(Looper.getMainLooper()).idle();
        Bundle state = new Bundle();
        ShadowInstrumentation.getInstrumentation().callActivityOnSaveInstanceState(album, state);
        // Builds the screen again from the same intent and the saved bundle, as a rotation would.
        ClassPictureView turned = Robolectric.buildActivity(ClassPictureView.class, album.getIntent()).setup(state).get();
        // Three pages, one for each picture after the upload.
        assertEquals(3, ((ViewPager) turned.findViewById(R.id.view_pager)).getAdapter().getCount());
    }

    @Test
    public void galleryOpensATweetsPictures() {
        Main main = startAs("teacher", "teacher123");
        ViewGroup pictures = (ViewGroup) row(openFeed(main), "6001").findViewById(R.id.tweet_pictures);
        ((ViewGroup) pictures.getChildAt(0)).getChildAt(0).performClick();
        // Tweet 6001 has one picture, so the gallery has one page.
        GalleryViewActivity gallery = follow(main, GalleryViewActivity.class);
        assertEquals(1, ((ViewPager) gallery.findViewById(R.id.view_pager)).getAdapter().getCount());
        doubleTapZooms((PhotoView) gallery.findViewById(R.id.picture_view));
    }

    @Test
    public void albumPickersPreviewZoomsAPicture() throws Exception {
        NotePubView pub = openPublisher(startAs("teacher", "teacher123"), MenuAction.EASSY, NotePubView.class);
        // Inserting a MediaStore row gives a DATA path where the album picker will look for the
        // image.
        ContentValues picture = new ContentValues();
        picture.put(MediaStore.MediaColumns.DISPLAY_NAME, "garden.png");
        Uri camera = app().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, picture);
        Cursor path = app().getContentResolver().query(camera, new String[] {MediaStore.MediaColumns.DATA},
                null, null, null);
        path.moveToFirst();
        File png = new File(path.getString(0));
        // The folder of the DATA path may not exist yet, so it is created before the write.
        png.getParentFile().mkdirs();
        Files.write(png.toPath(), Base64.getDecoder().decode(PNG));
        ((GridView) pub.findViewById(R.id.publish_pictures)).performItemClick(null, 0, 0);
        AlbumActivity album = follow(pub, AlbumActivity.class);
        ((GridView) album.findViewById(R.id.gridview)).performItemClick(null, 0, 0);
        ImageGridActivity grid = follow(album, ImageGridActivity.class);
        ((GridView) grid.findViewById(R.id.gridview)).performItemClick(null, 0, 0);
        // The preview button shows the selected pictures in a pager.
        click(grid, R.id.preview);
        final ViewPager pager = (ViewPager) grid.findViewById(R.id.viewpager);
        waitFor("preview page", new Callable<Boolean>() {
            public Boolean call() {
                // One page, since exactly one picture was selected.
                return pager.getChildCount() == 1;
            }
        });
        doubleTapZooms((PhotoView) pager.getChildAt(0));
    }

    @Test
    public void feedVoiceIsDownloadedPlayedAndStopped() {
        TweetView feed = openFeed(startAs("teacher", "teacher123"));
        // Audio files are saved under the app's audio folder by voice id; 5004 is the voice of
        // item 6006.
        String path = Constants.buildAudioPath() + "5004.amr";
        // ShadowMediaPlayer only plays sources it knows: this registers a 6000 ms duration and no
        // preparation delay for the downloaded file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(6000, 0));
        row(feed, "6006").findViewById(R.id.tweet_voice).performClick();
        // The click only records the PlayerService start; running it here lets it download and
        // play.
        Robolectric.buildService(PlayerService.class, started(PlayerService.class)).create().startCommand(0, 1);
        waitFor("playing", () -> item("6006").getVoiceState() == MediaState.PLAYING);
        // Playing proves the file was downloaded first.
        assertTrue(new File(path).exists());
        assertTrue(app().getOpenMediaPlayer().isPlaying());
        // A second click on the same voice stops it at once, without waiting.
        row(feed, "6006").findViewById(R.id.tweet_voice).performClick();
        assertEquals(MediaState.STOP, item("6006").getVoiceState());
        assertFalse(app().getOpenMediaPlayer().isPlaying());
    }

    @Test
    public void reopenedFeedKeepsTheKinds() {
        Main main = startAs("teacher", "teacher123");
        // Leaving the feed and opening it again checks that the kinds of the items survive the
        // rebuild.
        openFeed(main).getView().findViewById(R.id.header_back).performClick();
        TweetView feed = openFeed(main);
        // Seeded item 6003 is a notice and must still show that kind.
        assertEquals("Notice", text(row(feed, "6003"), R.id.tweet_type));
        row(feed, "6009").findViewById(R.id.tweet_more).performClick();
        // The first item of the more dialog opens the report screen.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // The report screen receives the item's kind, which for 6009 is "tweet".
        assertEquals("tweet", follow(main, ReportView.class).getIntent().getStringExtra("key_tweet_type"));
    }

    // ---- helpers ----

    /** Two taps in quick succession (event times set, as the clock stands still) zoom the shown picture. */
    private void doubleTapZooms(final PhotoView picture) {
        // The picture loads in the background; a tap before it is shown would have nothing to
        // zoom.
        waitFor("picture shown", new Callable<Boolean>() {
            public Boolean call() {
                return picture.getDrawable() != null;
            }
        });
        long t = SystemClock.uptimeMillis();
        // Two taps, the second 100 ms after the first, each released 20 ms after its press.
        for (long down : new long[] {t, t + 100}) {
            picture.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
            // Idling after each event lets the gesture detector's delayed messages run in order.
            shadowOf(Looper.getMainLooper()).idle();
            picture.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_UP, 10, 10, 0));
            shadowOf(Looper.getMainLooper()).idle();
        }
        waitFor("zoomed", new Callable<Boolean>() {
            public Boolean call() {
                // A scale above 1.5 shows that the double tap zoomed in.
                return picture.getScale() > 1.5f;
            }
        });
    }

    private TweetView openFeed(final Main main) {
        // The tab header exists only once Main has built its home screen.
        waitFor("conversation tab", new Callable<Boolean>() {
            public Boolean call() {
                return main.findViewById(R.id.home_header_tweet) != null;
            }
        });
        click(main, R.id.home_header_tweet);
        final TweetView feed = fragmentOn(main, TweetView.class);
        waitFor("feed rows", new Callable<Boolean>() {
            public Boolean call() {
                // Both are needed: an empty list means nothing was read yet, and a running refresh
                // may still replace the rows.
                return !app().getTweetItems().isEmpty() && !list(feed).isRefreshing();
            }
        });
        return feed;
    }

    private TweetCommentView openDetail(Main main, String id) {
        TweetView feed = openFeed(main);
        // Click positions count header views, so an item at index 2 with one header is position 3.
        int position = app().getTweetItems().indexOf(item(id)) + list(feed).getHeaderViewsCount();
        list(feed).performItemClick(row(feed, id), position, position);
        return follow(main, TweetCommentView.class);
    }

    private <T extends Activity> T openPublisher(Main main, MenuAction action, Class<T> cls) {
        click(main, R.id.widget_header_plus);
        // The plus button opens the path menu in a popup window; its GridView lists the publishing
        // actions.
        GridView menu = inWindow(GridView.class, 0);
        // There is no break, so every entry whose action matches is clicked.
        for (int i = 0; i < menu.getCount(); i++) {
            if (((PathMenuBean) menu.getItemAtPosition(i)).getAction() == action) {
                menu.performItemClick(null, i, i);
            }
        }
        // Returns the publisher activity the menu click started.
        return follow(main, cls);
    }

    /** The picture cell opens the picker, which puts the file into Bimp.drr and goes back (UIhelper.goBack). */
    private void pick(Activity pub, String suffix) throws Exception {
        ((GridView) pub.findViewById(R.id.publish_pictures)).performItemClick(null, 0, 0);
        // Only the request to open the picker is checked; the picker's work is then done by hand.
        assertEquals("com.elrazo.multiselectalbum.AlbumActivity",
                shadowOf(pub).getNextStartedActivity().getComponent().getClassName());
        new File(AlbumFileUtils.SDPATH).mkdirs(); // the storage folder, where the picker writes its copies
        // The suffix sets the file name's ending; an empty suffix gives a name with no extension.
        File png = File.createTempFile("picked", suffix);
        Files.write(png.toPath(), Base64.getDecoder().decode(PNG));
        // Bimp.drr is the list of chosen picture paths that the publisher reads.
        Bimp.drr.add(png.getPath());
        // goBack starts the publisher again, which is how the picker returns to it.
        UIhelper.goBack(pub);
        Intent back = shadowOf(pub).getNextStartedActivity();
        assertEquals(pub.getClass().getName(), back.getComponent().getClassName());
        // The publisher is still the same instance, so the return arrives through onNewIntent.
        ShadowInstrumentation.getInstrumentation().callActivityOnNewIntent(pub, back);
        waitFor("picture read", new Callable<Boolean>() {
            public Boolean call() {
                // The publisher reads the chosen files in the background; Bimp.max reaches the
                // size of Bimp.drr once all are read.
                return Bimp.max == Bimp.drr.size();
            }
        });
    }

    /** Runs UploadService, as the system would, with the tweet handed to it. */
    private void upload() {
        // Runs the recorded UploadService start with flags 0 and start id 1.
        Robolectric.buildService(UploadService.class, uploadStarted()).create().startCommand(0, 1);
        waitFor("upload", new Callable<Boolean>() {
            public Boolean call() {
                // The success toast is the only sign the upload has finished.
                return app().getString(R.string.view_tweet_publish_send_success).equals(lastToast());
            }
        });
    }

    private Intent uploadStarted() {
        return started(UploadService.class);
    }

    private Intent started(Class<?> service) {
        // Drains recorded service starts until one for the class appears; any others are
        // discarded, so a later call will not see them.
        Intent next;
        while ((next = shadowOf(app()).getNextStartedService()) != null
                && !service.getName().equals(next.getComponent().getClassName())) {
        }
        // null when no start for the class was recorded.
        return next;
    }

    private void comment(Activity detail, String words) {
        // Types into the chat input of the detail screen, then presses its send button.
        words(detail, R.id.widget_chat_input_msg_box, words);
        click(detail, R.id.widget_chat_input_send_msg);
    }

    private static void words(Activity activity, int id, String words) {
        ((EditText) activity.findViewById(id)).setText(words);
    }


    private static IXListView list(TweetView feed) {
        return (IXListView) feed.getView().findViewById(R.id.view_tweets_listview);
    }

    private TweetItem item(String id) {
        for (TweetItem t : app().getTweetItems()) {
            if (t.getId().equals(id)) {
                return t;
            }
        }
        // Fails the test with the id that was looked for.
        throw new AssertionError("no row " + id);
    }

    private View row(TweetView feed, String id) {
        ListView list = list(feed);
        // getView with a null convertView builds a fresh row from the current data, not the one on
        // screen.
        return list.getAdapter().getView(app().getTweetItems().indexOf(item(id)) + list.getHeaderViewsCount(), null, list);
    }

    private static int rows(AdapterView<?> v) {
        // A ListView counts headers and footers in getCount: three comments with one header and
        // one footer give 5, and 3 is returned; other adapter views are counted as they are.
        return v instanceof ListView ? v.getCount() - ((ListView) v).getHeaderViewsCount()
                - ((ListView) v).getFooterViewsCount() : v.getCount();
    }

    private void waitRows(String what, final AdapterView<?> v, final int n) {
        waitFor(what, new Callable<Boolean>() {
            public Boolean call() {
                return rows(v) == n;
            }
        });
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private JsonObject tweet(String id) {
        // The server's own view of an item, for checks against what the app shows.
        return serverGet(LEXIN + "feed/1001/view/" + id).getAsJsonObject();
    }

    private void post(String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.getHost() + path).openConnection();
        c.setDoOutput(true);
        OutputStream out = c.getOutputStream();
        // The body is form-encoded text, sent as UTF-8 bytes.
        out.write(form.getBytes("UTF-8"));
        out.close();
        // Reading the response code also completes the request; anything but 200 fails the test.
        assertEquals(200, c.getResponseCode());
    }
}
