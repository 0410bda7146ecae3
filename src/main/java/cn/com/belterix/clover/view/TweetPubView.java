/*
 * Configures BasePublishActivity for notices: it fixes the tweet type, the camera action and the
 * view type, and requires a title. The single intent flag held in schoolNotice switches the page
 * title and turns off receiver picking. The base class calls these hooks; this class only answers
 * them and runs its check before publishing.
 */
package cn.com.belterix.clover.view;

import android.os.Bundle;
import android.widget.Toast;

import cn.com.belterix.clover.manager.utils.Constants;
import cn.com.belterix.clover.widget.FoxToast;
import cn.com.belterix.clover.widget.ViewType;
import cn.com.belterix.tweet.entity.Tweet;

import com.utils.StringUtils;
import com.melvirix.R;

/**
 * 发通知: publishes a class notice (to the classes chosen in ClassCourseChooseActivity; all of the
 * teacher's classes when none are chosen) or, with "hasSchoolNotice", a school notice. Opened by
 * UIUtils.toTweetPubView ("key_tweet_type" TWEET_PUB_NOTIFACATION) and by
 * ClassCourseChooseActivity with the chosen "classIds" / "classNames". A notice needs a title and
 * words; once handed to UploadService the notice list is told (AppContext.noticePub).
 */
public class TweetPubView extends BasePublishActivity {

    private boolean schoolNotice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate so the flag is already set if the base setup calls
        // getTitleRes or hasReceivers.
        schoolNotice = getIntent().getBooleanExtra("hasSchoolNotice", false);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected String getCameraAction() {
        return Constants.CAMERA_TWEET;
    }

    @Override
    protected Tweet.TweetType getTweetType() {
        return Tweet.TweetType.NOTICE;
    }

    @Override
    protected ViewType getPublishViewType() {
        return ViewType.TWEET_PUB_NOTIFACATION;
    }

    @Override
    protected int getTitleRes() {
        return schoolNotice ? R.string.tweet_pub_school_notice : R.string.tweet_pub_class_notice;
    }

    @Override
    protected boolean hasTitle() {
        return true;
    }

    @Override
    protected boolean hasReceivers() {
        // School notices have no class receivers, so choosing receivers is only offered for class
        // notices.
        return !schoolNotice;
    }

    @Override
    protected boolean validate() {
        // Checked in order: a missing title warns and stops before the words are looked at, so
        // only one warning shows at a time.
        if (StringUtils.isEmpty(getTitleText())) {
            FoxToast.showWarning(this, R.string.tweet_pub_title_empty, Toast.LENGTH_SHORT);
            return false;
        }
        if (StringUtils.isEmpty(getWords())) {
            FoxToast.showWarning(this, R.string.ex_tweet_content_not_found, Toast.LENGTH_SHORT);
            return false;
        }
        return true;
    }

    @Override
    protected void onPublished(Tweet tweet) {
        // Tells AppContext a notice was published, so the notice list can update.
        appContext.noticePub();
    }
}
