/*
 * Configures the shared publish screen of BasePublishActivity for notes. The base class calls
 * these hooks for the camera action, tweet type, view type, title, validation, picker cancel and
 * after publishing. The single mood flag decides how several hooks answer. The flag is set in
 * onCreate before super.onCreate, so every hook called during base setup already sees the right
 * value.
 */
package cn.com.belterix.clover.view;

import android.os.Bundle;
import android.widget.Toast;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.manager.utils.Constants;
import cn.com.belterix.clover.widget.FoxToast;
import cn.com.belterix.clover.widget.ViewType;
import cn.com.belterix.tweet.entity.Tweet;

import com.elrazo.multiselectalbum.Bimp;
import com.utils.DateUtils;
import com.utils.StringUtils;
import com.melvirix.R;

import java.util.Date;

/**
 * 随笔/心情: publishes a note to the class feed (words, pictures, voice). Main opens it with
 * "key_main_menu_id" 11 for an essay (with a title) or R.id.view_main_menu_note_emotion for the
 * day's mood; once a mood is published, the day is kept under the host's id so Main refuses a
 * second mood that day. An empty note is refused with its message.
 */
public class NotePubView extends BasePublishActivity {

    private boolean mood;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any id other than the mood menu item makes an essay, including a missing extra, which
        // falls back to the essay id.
        mood = getIntent().getIntExtra("key_main_menu_id", Constants.ID_PUBLISH_EASSY)
                == R.id.view_main_menu_note_emotion;
        // Must come after mood is set, so getTitleRes and hasTitle answer correctly if the base
        // setup asks them.
        super.onCreate(savedInstanceState);
    }

    @Override
    protected String getCameraAction() {
        return Constants.CAMERA_NOTE;
    }

    @Override
    protected Tweet.TweetType getTweetType() {
        return Tweet.TweetType.NOTE;
    }

    @Override
    protected ViewType getPublishViewType() {
        return ViewType.TWEET_PUB_NOTE;
    }

    @Override
    protected int getTitleRes() {
        return mood ? R.string.emotion : R.string.view_tweet_type_eassy;
    }

    @Override
    protected boolean hasTitle() {
        return !mood;
    }

    @Override
    protected int getEmptyMessage() {
        return R.string.ex_note_content_not_found;
    }

    @Override
    protected boolean validate() {
        // Only a mood demands words; an essay with just pictures or voice goes on to the base
        // validation.
        if (mood && StringUtils.isEmpty(getWords())) {
            // a mood is said in words (emotions included)
            FoxToast.showWarning(this, R.string.ex_tweet_emotion_word_not_found, Toast.LENGTH_SHORT);
            return false;
        }
        return super.validate();
    }

    /** Leaving the album without a picture leaves an untouched note as well. */
    @Override
    protected void onPickerCancelled() {
        if (StringUtils.isEmpty(getWords()) && StringUtils.isEmpty(getTitleText()) && Bimp.drr.isEmpty()
                && !hasVoice()) {
            finish();
        } else {
            super.onPickerCancelled();
        }
    }

    @Override
    protected void onPublished(Tweet tweet) {
        if (mood) {
            // Each later mood overwrites the same entry, so only the most recent mood day is held
            // per user.
            AppContext.getSharedPreferenceUtils().put(appContext.getHost().getId(), DateUtils.formatDay(new Date()));
        }
    }
}
