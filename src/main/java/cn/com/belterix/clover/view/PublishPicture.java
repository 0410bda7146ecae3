/*
 * Adapts the shared publish screen to uploading pictures into an album. Validation needs only
 * pictures, and sending also needs an album id. The base screen's receivers row is reused to show
 * and change the album. When send finds no album, it loads the album list and calls send again
 * after a choice, so one tap can go through choosing and uploading. The server calls for the list
 * and the upload sit only in loadAlbums and upload, which are protected.
 */
package cn.com.belterix.clover.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.api.FeedApiImpl;
import cn.com.belterix.clover.album.task.BaseTask;
import cn.com.belterix.clover.manager.utils.Constants;
import cn.com.belterix.clover.widget.FoxToast;
import cn.com.belterix.tweet.entity.Tweet;

import com.elrazo.multiselectalbum.Bimp;
import com.elrazo.multiselectalbum.LoadingWindow;
import com.utils.StringUtils;
import com.melvirix.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 上传照片: uploads the picked pictures, with an optional description, into a class album. The
 * album comes with the intent ("albumId", "albumName", from ClassPictureView) or is chosen from the
 * class albums with the album row. On success the screen returns RESULT_OK.
 */
public class PublishPicture extends BasePublishActivity {

    public static final String EXTRA_ALBUM_ID = "albumId";
    public static final String EXTRA_ALBUM_NAME = "albumName";

    protected final FeedApiImpl feedApi = new FeedApiImpl();
    /**
     * Empty or null means no album yet; send then asks for one instead of uploading.
     */
    protected String albumId;
    protected String albumName;
    /**
     * Loading overlay on the whole window, shown while an upload runs.
     */
    private LoadingWindow loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        albumId = getIntent().getStringExtra(EXTRA_ALBUM_ID);
        albumName = getIntent().getStringExtra(EXTRA_ALBUM_NAME);
        loading = new LoadingWindow(this, getWindow().getDecorView());
        // The base screen's receivers row is made visible and reused as the album row.
        tvReceivers.setVisibility(View.VISIBLE);
        showAlbum();
        tvReceivers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseAlbum(false);
            }
        });
    }

    private void showAlbum() {
        // Without an album name, the row shows the select prompt inside the same format string.
        tvReceivers.setText(getString(R.string.publish_picture_album,
                StringUtils.isEmpty(albumName) ? getString(R.string.class_album_select) : albumName));
    }

    @Override
    protected String getCameraAction() {
        return Constants.CAMERA_PUB;
    }

    @Override
    protected Tweet.TweetType getTweetType() {
        return Tweet.TweetType.TWEET;
    }

    @Override
    protected int getTitleRes() {
        return R.string.publish_photo_title;
    }

    @Override
    protected boolean validate() {
        // Words alone aren't enough, and no base check runs, so an empty description is accepted.
        if (!hasPictures()) {
            FoxToast.showWarning(this, R.string.ex_tweet_picture_not_found, Toast.LENGTH_SHORT);
            return false;
        }
        return true;
    }

    /** The albums the pictures may go to, each as {id, name}. */
    protected List<String[]> loadAlbums() throws Exception {
        JSONObject o = new JSONObject(feedApi.loadClassAlbums(this, 1, 50));
        List<String[]> albums = new ArrayList<String[]>();
        // The reply's list array gives the albums; a reply without it gives an empty list rather
        // than an error.
        JSONArray list = o.optJSONArray("list");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject a = list.getJSONObject(i);
            // A missing id or name becomes an empty string through optString.
            albums.add(new String[] { a.optString("id"), a.optString("name") });
        }
        return albums;
    }

    /** Uploads the files into the album; returns the server's reply. */
    protected String upload(String albumId, String description, List<File> files) throws Exception {
        return feedApi.uploadClassPictures(this, albumId, description, files);
    }

    /** Lists the albums to choose from; with sendAfter, the pictures are sent once one is chosen. */
    private void chooseAlbum(final boolean sendAfter) {
        BaseTask<Void, List<String[]>> task = new BaseTask<Void, List<String[]>>(this) {
            @Override
            protected List<String[]> doInBackground(Void... params) {
                try {
                    return loadAlbums();
                } catch (Exception e) {
                    // Any failure while loading is reported as one network error, whatever its
                    // cause.
                    publishProgress(new AlbumConnectException(getString(R.string.ex_network_error), e));
                }
                return null;
            }
        };
        task.setTaskListener(new BaseTask.TaskListener<List<String[]>>() {
            @Override
            public void onSucess(final List<String[]> albums) {
                // With no albums there is only a warning, and with sendAfter the pictures stay
                // unsent.
                if (albums.isEmpty()) {
                    FoxToast.showWarning(PublishPicture.this, R.string.publish_picture_no_album, Toast.LENGTH_SHORT);
                    return;
                }
                // The dialog lists names only; the tapped index picks the same entry's id, because
                // both come from albums in the same order.
                String[] names = new String[albums.size()];
                for (int i = 0; i < names.length; i++) {
                    names[i] = albums.get(i)[1];
                }
                new AlertDialog.Builder(PublishPicture.this).setTitle(R.string.class_album_select)
                        .setItems(names, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The choice is kept for later sends, so the album is asked for
                                // only once on this screen.
                                albumId = albums.get(which)[0];
                                albumName = albums.get(which)[1];
                                showAlbum();
                                if (sendAfter) {
                                    // send runs validate again and now finds the album id, so it
                                    // goes on to the upload.
                                    send();
                                }
                            }
                        }).show();
            }

            @Override
            public void onFailed(AlbumConnectException e) {
                FoxToast.showWarning(PublishPicture.this, e.getMessage(), Toast.LENGTH_SHORT);
            }
        });
        task.execute();
    }

    @Override
    protected void send() {
        // Validation comes before the album check, so a user with no pictures is warned before
        // being asked for an album.
        if (!validate()) {
            return;
        }
        if (StringUtils.isEmpty(albumId)) {
            chooseAlbum(true);
            return;
        }
        final List<File> files = new ArrayList<File>();
        for (String path : getPicturePaths()) {
            files.add(new File(path));
        }
        final String description = getWords();
        // The album id and description are copied into finals before the task starts, so the
        // upload uses this tap's values even if albumId changes later.
        final String target = albumId;
        loading.show();
        BaseTask<Void, String> task = new BaseTask<Void, String>(this) {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    JSONObject o = new JSONObject(upload(target, description, files));
                    // Same reading as the other replies: without success true, the error carries
                    // msg, or message when msg is absent.
                    if (!o.optBoolean("success")) {
                        publishProgress(new AlbumConnectException(o.optString("msg", o.optString("message"))));
                        return null;
                    }
                    // The message is handed on, but the success listener ignores it and shows its
                    // own string.
                    return o.optString("message");
                } catch (Exception e) {
                    publishProgress(new AlbumConnectException(getString(R.string.ex_network_error), e));
                }
                return null;
            }
        };
        task.setTaskListener(new BaseTask.TaskListener<String>() {
            @Override
            public void onSucess(String message) {
                loading.dismiss();
                FoxToast.showToast(PublishPicture.this, R.string.publish_picture_success, Toast.LENGTH_SHORT);
                // The picked pictures are cleared only after a successful upload; on failure they
                // stay for another try.
                Bimp.clearRecords();
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onFailed(AlbumConnectException e) {
                loading.dismiss();
                FoxToast.showWarning(PublishPicture.this, e.getMessage(), Toast.LENGTH_SHORT);
            }
        });
        task.execute();
    }
}
