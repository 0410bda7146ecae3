/*
 * Shows the class albums in one grid and, once an album is picked, its pictures in a second grid
 * on the same screen, swapping the two grids' visibility instead of starting new activities.
 * openAlbum records which level is showing. The header's back button and the back key both go
 * through goBackInside, which first closes the full-screen gallery fragment and then returns from
 * the album to the album grid. Every server call goes through run, which shows the loading view
 * and performs a Job's call on a background task. On success run hands the parsed JSON to the
 * Job's done; on failure it shows a warning toast. Uploads come back through onActivityResult and
 * reload whichever level is open.
 */
package cn.com.belterix.clover.view;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.api.FeedApiImpl;
import cn.com.belterix.clover.album.task.BaseTask;
import cn.com.belterix.clover.common.gallery.GalleryParam;
import cn.com.belterix.clover.common.gallery.GalleryType;
import cn.com.belterix.clover.dialog.FoxConfirmDialog;
import cn.com.belterix.clover.manager.utils.Constants;
import cn.com.belterix.clover.view.fragment.GalleryFragment;
import cn.com.belterix.clover.widget.FoxToast;
import cn.com.belterix.clover.widget.HeaderView;
import cn.com.belterix.clover.widget.PhotoOperPopup;
import cn.com.belterix.clover.widget.ViewType;

import com.ioc.annotation.Inject;
import com.ioc.annotation.ViewInject;
import com.ioc.view.FoxIocActivity;
import com.tools.HttpUtils;
import com.utils.StringUtils;
import com.melvirix.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 班级相册: the albums of the user's classes; an album opens its pictures, a picture pages through
 * them full screen (GalleryFragment, inside this screen). "+" offers (PhotoOperPopup) to upload
 * pictures (PublishPicture, into the open album) or to create an album.
 */
public class ClassPictureView extends FoxIocActivity {

    /**
     * The request code that onActivityResult matches to reload after an upload.
     */
    private static final int REQUEST_PUBLISH = 1;
    /**
     * Page size for an album's pictures; only page 1 is fetched, so an album shows and pages
     * through at most 60 pictures.
     */
    private static final int PICTURE_LIMIT = 60;

    @Inject
    private HttpUtils httpUtils;

    @ViewInject(id = R.id.class_album_grid)
    private GridView albumGrid;
    @ViewInject(id = R.id.class_picture_grid)
    private GridView pictureGrid;
    @ViewInject(id = R.id.view_load_fail)
    private View vEmpty;
    @ViewInject(id = R.id.loading_box)
    private View vLoading;

    private HeaderView headerView;
    private PhotoOperPopup operPopup;
    private final FeedApiImpl feedApi = new FeedApiImpl();
    /**
     * Both lists hold the raw JSON objects of the last successful reply; the adapters, the click
     * listeners and showGallery read them directly.
     */
    private final List<JSONObject> albums = new ArrayList<JSONObject>();
    private final List<JSONObject> pictures = new ArrayList<JSONObject>();
    private final AlbumAdapter albumAdapter = new AlbumAdapter();
    private final PictureAdapter pictureAdapter = new PictureAdapter();
    /** The open album, or null while the albums are shown. */
    private JSONObject openAlbum;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_class_picture);
        headerView = new HeaderView(this, ViewType.CLASS_ALBUM);
        headerView.onCreate(savedInstanceState);
        headerView.setTitle(R.string.album_class);
        // Back in the header goes through the same goBackInside as the back key, so gallery, album
        // and album list unwind in the same order either way.
        headerView.setOnButtonClickListener(new HeaderView.OnButtonClickListener() {
            @Override
            public boolean onClick(View v) {
                return goBackInside();
            }
        });
        headerView.getRivPlus().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOperations(v);
            }
        });

        // Clicks index albums and pictures directly, so the adapters have to be notified every
        // time those lists change.
        albumGrid.setAdapter(albumAdapter);
        albumGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openAlbum(albums.get(position));
            }
        });
        pictureGrid.setAdapter(pictureAdapter);
        pictureGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showGallery(position);
            }
        });
        // Loaded once at creation; after that, only creating an album, leaving an album or an
        // upload from the list reloads it.
        showAlbums();
    }

    private void showOperations(View anchor) {
        // The popup is built on first use and reused afterwards.
        if (operPopup == null) {
            operPopup = new PhotoOperPopup(this, anchor);
            operPopup.setItemClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    operPopup.dismiss();
                    // The popup is dismissed before either action runs.
                    if (v.getId() == R.id.item_pop_publish) {
                        publish();
                    } else if (v.getId() == R.id.item_pop_create) {
                        createAlbum();
                    }
                }
            });
        }
        operPopup.show();
    }

    private void publish() {
        Intent intent = new Intent(this, PublishPicture.class);
        // With an album open, its id and name go to PublishPicture; from the album list no album
        // is passed.
        if (openAlbum != null) {
            intent.putExtra(PublishPicture.EXTRA_ALBUM_ID, openAlbum.optString("id"));
            intent.putExtra(PublishPicture.EXTRA_ALBUM_NAME, openAlbum.optString("name"));
        }
        startActivityForResult(intent, REQUEST_PUBLISH);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return reloads: the open album's pictures, or the album list when no
        // album is open.
        if (requestCode == REQUEST_PUBLISH && resultCode == RESULT_OK) {
            if (openAlbum != null) {
                openAlbum(openAlbum);
            } else {
                showAlbums();
            }
        }
    }

    private void createAlbum() {
        final FoxConfirmDialog dialog = new FoxConfirmDialog(this, getString(R.string.album_create), null);
        final EditText name = dialog.setEditTextVisbile();
        name.setHint(R.string.class_album_name_hint);
        // The positive listener dismisses the dialog itself, and only once the trimmed name is
        // non-empty; an empty or blank name just shows the hint as a warning.
        dialog.setDismissDisable();
        dialog.setOnPositiveButtonClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                String text = name.getText().toString().trim();
                if (StringUtils.isEmpty(text)) {
                    FoxToast.showWarning(ClassPictureView.this, R.string.class_album_name_hint, Toast.LENGTH_SHORT);
                    return;
                }
                dialog.dismiss();
                sendCreate(text);
            }
        });
        dialog.setOnNegativeButtonClickListener(null);
        dialog.show();
    }

    private void sendCreate(final String name) {
        run(new Job() {
            @Override
            public Object call() throws Exception {
                // checked turns a refused reply into an exception, so done runs only after the
                // server accepted the album; the third argument is passed as null.
                return checked(feedApi.createClassAlbum(ClassPictureView.this, name, null));
            }

            @Override
            public void done(Object result) {
                FoxToast.showToast(ClassPictureView.this, R.string.class_album_created, Toast.LENGTH_SHORT);
                // showAlbums also clears openAlbum, so creating an album from inside an album
                // returns to the album list.
                showAlbums();
            }
        });
    }

    private void showAlbums() {
        // Clearing openAlbum first makes goBackInside and onActivityResult treat the screen as
        // being at the album list while the load is still running.
        openAlbum = null;
        headerView.setTitle(R.string.album_class);
        pictureGrid.setVisibility(View.GONE);
        albumGrid.setVisibility(View.VISIBLE);
        run(new Job() {
            @Override
            public Object call() throws Exception {
                // Requests page 1 with 50 albums; albums beyond those are not shown.
                return checked(feedApi.loadClassAlbums(ClassPictureView.this, 1, 50));
            }

            @Override
            public void done(Object result) {
                albums.clear();
                // A reply without a list array leaves albums empty and shows the empty view
                // instead of failing.
                JSONArray list = ((JSONObject) result).optJSONArray("list");
                for (int i = 0; list != null && i < list.length(); i++) {
                    albums.add(list.optJSONObject(i));
                }
                albumAdapter.notifyDataSetChanged();
                vEmpty.setVisibility(albums.isEmpty() ? View.VISIBLE : View.GONE);
            }
        });
    }

    private void openAlbum(final JSONObject album) {
        openAlbum = album;
        headerView.setTitle(album.optString("name"));
        albumGrid.setVisibility(View.GONE);
        pictureGrid.setVisibility(View.VISIBLE);
        // The previous album's pictures are cleared and the grid is notified before loading, so
        // old thumbnails never appear under the new title.
        pictures.clear();
        pictureAdapter.notifyDataSetChanged();
        run(new Job() {
            @Override
            public Object call() throws Exception {
                return checked(feedApi.loadClassAlbumPictures(ClassPictureView.this, album.optString("id"), 1,
                        PICTURE_LIMIT));
            }

            @Override
            public void done(Object result) {
                // Cleared again because done replaces the list wholesale with the reply.
                pictures.clear();
                JSONArray list = ((JSONObject) result).optJSONArray("list");
                for (int i = 0; list != null && i < list.length(); i++) {
                    pictures.add(list.optJSONObject(i));
                }
                pictureAdapter.notifyDataSetChanged();
                vEmpty.setVisibility(pictures.isEmpty() ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Builds one GalleryParam per loaded picture. Each gets thumbnail and full URLs from the
     * picture id, the album name as title and a position caption. The third of 12 pictures gets
     * "3/12", because params.size() is 2 while it is being built.
     */
    private void showGallery(int index) {
        List<GalleryParam> params = new ArrayList<GalleryParam>();
        for (JSONObject p : pictures) {
            GalleryParam param = new GalleryParam();
            param.setThumbUrl(Constants.buildThumbPictureUrl(httpUtils.getHost(), p.optString("id")));
            param.setUrl(Constants.buildPictureUrl(httpUtils.getHost(), p.optString("id")));
            param.setTitle(openAlbum == null ? null : openAlbum.optString("name"));
            param.setSubTitle((params.size() + 1) + "/" + pictures.size());
            param.setDescription(p.optString("description"));
            params.add(param);
        }
        // The gallery opens at the tapped index in the fragment container above the grids; putting
        // it on the back stack is what lets goBackInside pop it.
        GalleryFragment fragment = GalleryFragment.newInstance(GalleryType.tweetImages, params);
        fragment.setGotoPage(index);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.fragment_container, fragment);
        ft.addToBackStack(null);
        // commitAllowingStateLoss lets the transaction go through even after the activity state
        // was saved, at the cost of losing it if the activity is recreated.
        ft.commitAllowingStateLoss();
    }

    /** Leaves the gallery or the open album; false when only the screen itself is left. */
    private boolean goBackInside() {
        // The gallery is checked first, so back from a picture returns to the album, and only the
        // next back returns to the album list.
        if (getSupportFragmentManager().findFragmentById(R.id.fragment_container) != null) {
            getSupportFragmentManager().popBackStack();
            return true;
        }
        if (openAlbum != null) {
            showAlbums();
            return true;
        }
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key is intercepted, and only while there is something inside to go back
        // from; otherwise the activity handles it as usual.
        if (keyCode == KeyEvent.KEYCODE_BACK && goBackInside()) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /** The reply as JSON; a refusal becomes an exception with the server's message. */
    private static JSONObject checked(String json) throws Exception {
        // A reply that is not a JSON object makes the constructor throw, and run reports that as a
        // network error.
        JSONObject o = new JSONObject(json);
        if (!o.optBoolean("success")) {
            // The message comes from msg, falls back to message and then to an empty string; run's
            // failure toast replaces an empty message with the network error text.
            throw new AlbumConnectException(o.optString("msg", o.optString("message")));
        }
        return o;
    }

    /**
     * call runs inside the task's doInBackground and produces the result; done receives that
     * result through the task listener's onSucess.
     */
    private interface Job {
        Object call() throws Exception;

        void done(Object result);
    }

    private void run(final Job job) {
        // The loading view is shown before the task starts and hidden in both listener callbacks.
        vLoading.setVisibility(View.VISIBLE);
        BaseTask<Void, Object> task = new BaseTask<Void, Object>(this) {
            @Override
            protected Object doInBackground(Void... params) {
                // Nothing is thrown out of doInBackground. An AlbumConnectException goes to
                // publishProgress as it is, any other exception is wrapped with the network error
                // text, and in both cases null is returned.
                try {
                    return job.call();
                } catch (AlbumConnectException e) {
                    publishProgress(e);
                } catch (Exception e) {
                    publishProgress(new AlbumConnectException(getString(R.string.ex_network_error), e));
                }
                return null;
            }
        };
        task.setTaskListener(new BaseTask.TaskListener<Object>() {
            @Override
            public void onSucess(Object result) {
                vLoading.setVisibility(View.GONE);
                job.done(result);
            }

            @Override
            public void onFailed(AlbumConnectException e) {
                vLoading.setVisibility(View.GONE);
                // An exception without a message falls back to the network error text.
                FoxToast.showWarning(ClassPictureView.this,
                        StringUtils.isEmpty(e.getMessage()) ? getString(R.string.ex_network_error) : e.getMessage(),
                        Toast.LENGTH_SHORT);
            }
        });
        task.execute();
    }

    private class AlbumAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return albums.size();
        }

        @Override
        public Object getItem(int position) {
            return albums.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Cells are recycled, and every field below is set on each bind, so nothing of a
                // previous album stays.
                convertView = LayoutInflater.from(ClassPictureView.this).inflate(R.layout.item_class_picture,
                        parent, false);
            }
            JSONObject album = albums.get(position);
            ImageView cover = (ImageView) convertView.findViewById(R.id.class_album_cover);
            TextView name = (TextView) convertView.findViewById(R.id.class_album_name);
            TextView count = (TextView) convertView.findViewById(R.id.class_album_count);
            name.setText(album.optString("name"));
            count.setText(String.valueOf(album.optInt("count")));
            String url = album.optString("cover");
            // An album without a cover URL shows the default album icon; otherwise the image loads
            // through the app's bitmap manager.
            if (StringUtils.isEmpty(url)) {
                cover.setImageResource(R.drawable.icon_classalbum);
            } else {
                AppContext.getInstance().getBitmapManager().displayImage(url, cover);
            }
            return convertView;
        }
    }

    private class PictureAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return pictures.size();
        }

        @Override
        public Object getItem(int position) {
            return pictures.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(ClassPictureView.this).inflate(R.layout.item_class_pics_fragement,
                        parent, false);
            }
            ImageView image = (ImageView) convertView.findViewById(R.id.class_picture_image);
            // The thumbnail URL comes from the picture id, the same one showGallery uses as each
            // page's thumbnail.
            AppContext.getInstance().getBitmapManager().displayImage(
                    Constants.buildThumbPictureUrl(httpUtils.getHost(), pictures.get(position).optString("id")), image);
            return convertView;
        }
    }
}
