/*
 * Keeps the pieces of one publish while the screen is open and turns them into a single Tweet when
 * it is sent. The pictures live in Bimp's static lists, shared with the picker, which is why they
 * are cleared both on create and after sending. The voice clip goes from recordingPath to
 * voicePath only when a recording is stopped and kept. cameraPath bridges a camera start and its
 * result. send() runs validate, then buildTweet, then starts UploadService, calls onPublished, and
 * finishes. Subclasses shape a screen through the hooks: title, receivers, tweet and view type,
 * checks, course id.
 */
package cn.com.belterix.clover.view;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.album.tools.UIhelper;
import cn.com.belterix.clover.common.FleafMediaRecorder;
import cn.com.belterix.clover.common.InputAcitonListener;
import cn.com.belterix.clover.common.InputAction;
import cn.com.belterix.clover.manager.utils.Constants;
import cn.com.belterix.clover.service.UploadService;
import cn.com.belterix.clover.widget.FoxToast;
import cn.com.belterix.clover.widget.HeaderView;
import cn.com.belterix.clover.widget.MsgEditView;
import cn.com.belterix.clover.widget.RecordView;
import cn.com.belterix.clover.widget.ViewType;
import cn.com.belterix.tweet.entity.Tweet;

import com.elrazo.multiselectalbum.AlbumFileUtils;
import com.elrazo.multiselectalbum.Bimp;
import com.elrazo.multiselectalbum.GridAdapter;
import com.ioc.annotation.ViewInject;
import com.ioc.view.FoxIocActivity;
import com.lidroid.xutils.util.LogUtils;
import com.utils.StringUtils;
import com.melvirix.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The publishing screens' common part (layout view_tweet_publish): an optional title, the words
 * with the input bar (MsgEditView: emotions, hold-to-record voice, picture and camera
 * attachments), the picked pictures (Bimp, shown by GridAdapter) and an optional receivers row.
 * Pictures are picked through UIhelper.startTakePicture / startActionCamera with the screen's
 * camera action; the picker comes back to this (singleTop) screen through UIhelper.goBack, which
 * lands in onNewIntent. The header's send button builds a Tweet and hands it to UploadService.
 */
public abstract class BasePublishActivity extends FoxIocActivity {

    /**
     * onActivityResult treats this request code as the camera's result.
     */
    protected static final int REQUEST_CAMERA = 1;
    protected static final int REQUEST_RECEIVERS = Constants.REQUEST_TYPE_SELECT_FLUSH_FROM_CLASSCOURSE;

    /**
     * These extras are read from the starting intent and again from ClassCourseChooseActivity's
     * result.
     */
    public static final String EXTRA_CLASS_IDS = "classIds";
    public static final String EXTRA_CLASS_NAMES = "classNames";

    @ViewInject(id = R.id.publish_title)
    protected EditText etTitle;
    @ViewInject(id = R.id.view_tweet_publish_content_input)
    protected EditText etContent;
    @ViewInject(id = R.id.publish_receivers)
    protected TextView tvReceivers;
    @ViewInject(id = R.id.publish_pictures)
    protected GridView gvPictures;
    @ViewInject(id = R.id.publish_voice)
    protected RecordView recordView;
    @ViewInject(id = R.id.publish_record_effect)
    protected ImageView ivRecordEffect;

    protected AppContext appContext;
    protected HeaderView headerView;
    protected MsgEditView msgEditView;
    protected GridAdapter gridAdapter;

    /**
     * Not null only while a recording runs; stopping, cancelling or a failed start set it back to
     * null.
     */
    private FleafMediaRecorder recorder;
    /**
     * recordingPath is the file being recorded. voicePath becomes that file only once the
     * recording is kept, and only voicePath is published.
     */
    private String recordingPath;
    private String voicePath;
    private long voiceDuration;
    /**
     * Set when the camera is started and cleared once its result arrives, whether or not the photo
     * was taken.
     */
    private String cameraPath;
    private MediaPlayer voicePlayer;
    /** The chosen receiving classes (ids and names, comma separated); null for all. */
    protected String classIds;
    protected String classNames;

    /** The camera action UIhelper.goBack knows this screen by. */
    protected abstract String getCameraAction();

    /** The kind of item this screen publishes. */
    protected Tweet.TweetType getTweetType() {
        return Tweet.TweetType.TWEET;
    }

    /** One of the publish types MsgEditView knows (TWEET_PUB_NOTE, _NOTIFACATION, _HOMEWORK). */
    protected ViewType getPublishViewType() {
        return ViewType.TWEET_PUB_NOTE;
    }

    protected abstract int getTitleRes();

    /** Whether the title field is shown. */
    protected boolean hasTitle() {
        return false;
    }

    /** Whether the receiving classes are chosen (ClassCourseChooseActivity). */
    protected boolean hasReceivers() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_tweet_publish);
        appContext = (AppContext) getApplication();
        // a new publish starts without the pictures of an earlier one
        Bimp.clearRecords();

        headerView = new HeaderView(this, getPublishViewType());
        headerView.onCreate(savedInstanceState);
        headerView.setTitle(getTitleRes());
        // The header's send button is the only path to send().
        headerView.getRivPlain().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });

        etTitle.setVisibility(hasTitle() ? View.VISIBLE : View.GONE);
        // The preset receivers are read even when hasReceivers() is false; getClassIds then
        // ignores them.
        classIds = getIntent().getStringExtra(EXTRA_CLASS_IDS);
        classNames = getIntent().getStringExtra(EXTRA_CLASS_NAMES);
        if (hasReceivers()) {
            tvReceivers.setVisibility(View.VISIBLE);
            showReceivers();
            tvReceivers.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(BasePublishActivity.this, ClassCourseChooseActivity.class);
                    intent.putExtra("key_view_type", ViewType.TWEET_NOTIFIFATION.toString());
                    intent.putExtra(EXTRA_CLASS_IDS, classIds);
                    startActivityForResult(intent, REQUEST_RECEIVERS);
                }
            });
        } else {
            tvReceivers.setVisibility(View.GONE);
        }

        msgEditView = new MsgEditView(this);
        msgEditView.setViewType(getPublishViewType());
        // a non-null state gives the input bar its attachment grid (picture, camera)
        msgEditView.onCreate(new Bundle());
        msgEditView.setOnActionListener(actionListener);
        msgEditView.setOnInputListener(new InputAcitonListener() {
            @Override
            public void onInputListener(InputAction action, Object... args) {
                if (action == InputAction.ACTION_RECORD_MOVE && args.length > 0) {
                    // dragged into the cancel zone: the level view fades until the finger is back
                    boolean cancelling = Boolean.TRUE.equals(args[0]);
                    // Only ACTION_RECORD_MOVE with an argument changes the level view's alpha;
                    // other input actions are ignored.
                    ivRecordEffect.setAlpha(cancelling ? 0.3f : 1f);
                }
            }
        });

        gridAdapter = new GridAdapter(this);
        gvPictures.setAdapter(gridAdapter);
        gvPictures.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The cell just past the last picture picks more, and the others open that
                // picture. For example with 3 pictures, positions 0 to 2 open a picture and
                // position 3 opens the picker.
                if (position == Bimp.bmp.size()) {
                    pickPictures();
                } else {
                    UIhelper.lookPictureAtIndex(BasePublishActivity.this, position);
                }
            }
        });

        // Stays hidden until a recording is kept. Its start plays the clip and its delete removes
        // it.
        recordView.setVisibility(View.GONE);
        recordView.setListener(new RecordView.RecordListener() {
            @Override
            public void onRecordStart() {
                playVoice();
            }

            @Override
            public void onRecordDelete() {
                deleteVoice();
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the intent makes later getIntent calls see the picker's return instead of the
        // original launch.
        setIntent(intent);
        // back from the picture picker (UIhelper.goBack): show what was picked
        if ("finish".equals(intent.getStringExtra("commond"))) {
            onPickerCancelled();
            return;
        }
        refreshPictures();
    }

    /** The album was left without picking (AlbumActivity's back for notes). */
    protected void onPickerCancelled() {
        refreshPictures();
    }

    protected void refreshPictures() {
        // Redraws the grid from Bimp after an album pick.
        gridAdapter.setAction(GridAdapter.ALBUM_ACTION_FLAG);
        gridAdapter.update();
    }

    protected void pickPictures() {
        UIhelper.startTakePicture(this, getCameraAction());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_RECEIVERS && resultCode == RESULT_OK && data != null) {
            classIds = data.getStringExtra(EXTRA_CLASS_IDS);
            classNames = data.getStringExtra(EXTRA_CLASS_NAMES);
            showReceivers();
        }
        // A camera result is used only if the camera was started from this screen, since
        // cameraPath is otherwise null. The photo is added only when its file exists and fewer
        // than 9 pictures are picked: with 8 it becomes the ninth, with 9 it is dropped.
        if (requestCode == REQUEST_CAMERA && resultCode == RESULT_OK && cameraPath != null) {
            if (new File(cameraPath).exists() && Bimp.drr.size() < 9) {
                Bimp.drr.add(cameraPath);
                // The new photo is scanned before the grid redraws with the camera flag.
                Bimp.scanPhoto(this, cameraPath);
                gridAdapter.setAction(GridAdapter.CAMERA_ACTION_FLAG);
                gridAdapter.update();
            }
            cameraPath = null;
        }
    }

    protected String getWords() {
        return etContent.getText().toString().trim();
    }

    protected String getTitleText() {
        return etTitle.getText().toString().trim();
    }

    protected boolean hasPictures() {
        return !Bimp.drr.isEmpty();
    }

    /**
     * Whether the screen's input may be published; shows why not. By default something must be
     * said: words, a picture or a voice clip.
     */
    protected boolean validate() {
        // Fails only when words, pictures and voice are all missing. Neither the title nor the
        // pictures are checked here; checkTitle and checkPictures are for subclasses that need
        // them.
        if (StringUtils.isEmpty(getWords()) && !hasPictures() && voicePath == null) {
            FoxToast.showWarning(this, getEmptyMessage(), Toast.LENGTH_SHORT);
            return false;
        }
        return true;
    }

    /** Whether a title is given; says so when not. */
    protected boolean checkTitle() {
        if (StringUtils.isEmpty(getTitleText())) {
            FoxToast.showWarning(this, R.string.tweet_pub_title_empty, Toast.LENGTH_SHORT);
            return false;
        }
        return true;
    }

    /** Whether pictures are picked; says so when not. */
    protected boolean checkPictures() {
        if (!hasPictures()) {
            FoxToast.showWarning(this, R.string.ex_tweet_picture_not_found, Toast.LENGTH_SHORT);
            return false;
        }
        return true;
    }

    /** The message shown when there is nothing to publish. */
    protected int getEmptyMessage() {
        return R.string.ex_tweet_content_not_found;
    }

    protected boolean hasVoice() {
        return voicePath != null;
    }

    protected void showReceivers() {
        tvReceivers.setText(getString(R.string.tweet_pub_receivers,
                StringUtils.isEmpty(classNames) ? getString(R.string.tweet_pub_receivers_all) : classNames));
    }

    /** The receiving classes, comma separated; null for the server's default (the user's classes). */
    protected String getClassIds() {
        // The chosen classes count only on screens with a receivers row; the others always send
        // null.
        return hasReceivers() ? classIds : null;
    }

    protected String getCourseId() {
        return null;
    }

    /** The files of the picked pictures, as they are to be uploaded. */
    protected List<String> getPicturePaths() {
        List<String> paths = new ArrayList<String>();
        // With no pictures the list stays empty; fillListInDrr is not called.
        if (hasPictures()) {
            for (File file : AlbumFileUtils.fillListInDrr(appContext)) {
                paths.add(file.getPath());
            }
            if (paths.isEmpty()) {
                // the copies are not written yet: send the originals
                paths.addAll(Bimp.drr);
            }
        }
        return paths;
    }

    protected Tweet buildTweet() {
        Tweet tweet = new Tweet();
        tweet.setUid(appContext.getHost().getId());
        tweet.setType(getTweetType());
        // The title is set only on screens that show it.
        if (hasTitle()) {
            tweet.setTitle(getTitleText());
        }
        tweet.setWords(getWords());
        tweet.setClassIds(getClassIds());
        tweet.setCourseId(getCourseId());
        tweet.setPicturePaths(getPicturePaths());
        // Only a kept recording is attached, with its duration.
        if (voicePath != null) {
            tweet.setVoicePath(voicePath);
            tweet.setVoiceDuration(voiceDuration);
        }
        tweet.setCreateTime(System.currentTimeMillis());
        return tweet;
    }

    /** Hands the screen's content to UploadService (when valid) and closes the screen. */
    protected void send() {
        // An invalid form returns here; validate has already warned, and the screen stays open.
        if (!validate()) {
            return;
        }
        Tweet tweet = buildTweet();
        Intent intent = new Intent(this, UploadService.class);
        // The whole Tweet travels as an intent extra, so UploadService does the upload after this
        // screen is gone.
        intent.putExtra(UploadService.EXTRA_TWEET_BEAN, tweet);
        startService(intent);
        onPublished(tweet);
        msgEditView.hideSoftInput();
        // Clearing Bimp does not empty the tweet's pictures, because getPicturePaths copied the
        // paths into a new list.
        Bimp.clearRecords();
        finish();
    }

    /** Called once the tweet went to UploadService. */
    protected void onPublished(Tweet tweet) {
    }

    private void startRecording() {
        // A new recording replaces the kept one; its file is deleted first.
        deleteVoice();
        // Each recording gets a fresh UUID-named .amr file.
        recordingPath = Constants.buildAudioName(StringUtils.getUUID() + ".amr");
        recorder = new FleafMediaRecorder(ivRecordEffect, recordingPath);
        try {
            ivRecordEffect.setAlpha(1f);
            ivRecordEffect.setVisibility(View.VISIBLE);
            recorder.start();
        } catch (IOException e) {
            ivRecordEffect.setVisibility(View.GONE);
            recorder = null;
            FoxToast.showWarning(this, e.getMessage(), Toast.LENGTH_SHORT);
        }
    }

    private void stopRecording(boolean keep) {
        // The level view hides even when no recorder is running.
        ivRecordEffect.setVisibility(View.GONE);
        if (recorder == null) {
            return;
        }
        // A cancelled recording is discarded, and voicePath stays null.
        if (!keep) {
            recorder.cancel();
            recorder = null;
            return;
        }
        try {
            // If stopping throws, voicePath stays null (deleteVoice cleared it when recording
            // began), so nothing is published and the clip row stays hidden.
            recorder.stop();
            voicePath = recordingPath;
            voiceDuration = recorder.getRecordDuration();
            recordView.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            LogUtils.e("voice not recorded", e);
            FoxToast.showWarning(this, R.string.ex_audio_is_broken, Toast.LENGTH_SHORT);
        }
        recorder = null;
    }

    private void playVoice() {
        if (voicePath == null) {
            return;
        }
        // Any earlier player is released first, so only one playback runs at a time.
        stopVoice();
        try {
            voicePlayer = new MediaPlayer();
            voicePlayer.setDataSource(voicePath);
            voicePlayer.prepare();
            voicePlayer.start();
        } catch (Exception e) {
            // A clip that cannot be played gives a warning, and the half-made player is released.
            FoxToast.showWarning(this, R.string.ex_audio_is_broken, Toast.LENGTH_SHORT);
            stopVoice();
        }
    }

    private void stopVoice() {
        if (voicePlayer != null) {
            voicePlayer.release();
            voicePlayer = null;
        }
    }

    private void deleteVoice() {
        stopVoice();
        // Deletes the kept clip's file before forgetting it; the delete result is not checked.
        if (voicePath != null) {
            new File(voicePath).delete();
        }
        voicePath = null;
        voiceDuration = 0;
        recordView.setVisibility(View.GONE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys that MsgEditView consumes stop here and never reach the activity.
        if (msgEditView != null && msgEditView.onKeyDown(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Releases the player and cancels a recording still running when the screen goes away.
        stopVoice();
        if (recorder != null) {
            recorder.cancel();
        }
        super.onDestroy();
    }

    /**
     * Only the picture, camera, comments and voice actions do anything here; the other callbacks
     * are left empty.
     */
    private final MsgEditView.OnActionListener actionListener = new MsgEditView.OnActionListener() {

        @Override
        public void onPictureAttachmentClick() {
            msgEditView.hideAttachmentsBox();
            pickPictures();
        }

        @Override
        public void onCameraAttachmentClick() {
            msgEditView.hideAttachmentsBox();
            // Uses the same limit of 9 as onActivityResult, so the camera is not even started once
            // 9 pictures are picked.
            if (Bimp.drr.size() >= 9) {
                FoxToast.showToast(BasePublishActivity.this, R.string.class_picture_nine_pictures, Toast.LENGTH_SHORT);
                return;
            }
            // The returned path is kept for onActivityResult to add.
            cameraPath = UIhelper.startActionCamera(BasePublishActivity.this, getCameraAction());
        }

        @Override
        public void onCommentsClick() {
            msgEditView.hideAttachmentsBox();
        }

        @Override
        public void onVideoAttachmentClick() {
        }

        @Override
        public void onFacetimeAttachmentClick() {
        }

        @Override
        public void onLocationAttachmentClick() {
        }

        @Override
        public void onBusinessCardAttachmentClick() {
        }

        @Override
        public void onCameraShootingAttachmentClick() {
        }

        @Override
        public void onVoiceRecordingStart() {
            // Pressing record starts a recording, releasing finishes and keeps it, and cancelling
            // discards it.
            startRecording();
        }

        @Override
        public void onVoiceRecordingComplete() {
            stopRecording(true);
        }

        @Override
        public void onVoiceRecordingCancle() {
            stopRecording(false);
        }

        @Override
        public void onSendMessageClick(String msg, int type) {
        }

        @Override
        public void onMessageChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void onMessageInputBoxSelected() {
        }
    };
}
