/*
 * Configures BasePublishActivity for homework with a fixed camera action, tweet type, view type
 * and title, and turns on both the title field and receivers. validate puts a title check in front
 * of the base checks. Because && stops at the first failure, the base checks never run when the
 * title is missing. onCreate adds a header option that switches to the photo homework screen, but
 * only for this exact class.
 */
package cn.com.belterix.clover.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.com.belterix.clover.manager.utils.Constants;
import cn.com.belterix.clover.widget.ViewType;
import cn.com.belterix.tweet.entity.Tweet;

import com.melvirix.R;

/**
 * 布置作业: a teacher publishes homework (title, words, pictures, voice) to the chosen classes (all
 * of the teacher's classes when none are chosen). Opened by UIUtils.toTweetPubView with
 * "key_tweet_type" TWEET_PUB_HOMEWORK; handed to UploadService as a homework item.
 */
public class HWAddHomeWorkActivity extends BasePublishActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An exact class test rather than instanceof keeps the HomeWorkPubView subclass from
        // showing a button that would open itself.
        if (getClass() == HWAddHomeWorkActivity.class) {
            // homework given as photos has its own screen
            TextView photos = headerView.getOptionTv();
            photos.setVisibility(View.VISIBLE);
            photos.setText(R.string.pub_homework);
            photos.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(HWAddHomeWorkActivity.this, HomeWorkPubView.class));
                    // finish closes this screen, so the photo screen replaces it instead of
                    // stacking on top of it.
                    finish();
                }
            });
        }
    }

    @Override
    protected String getCameraAction() {
        return Constants.CAMERA_HOME_WORK;
    }

    @Override
    protected Tweet.TweetType getTweetType() {
        return Tweet.TweetType.HOMEWORK;
    }

    @Override
    protected ViewType getPublishViewType() {
        return ViewType.TWEET_PUB_HOMEWORK;
    }

    @Override
    protected int getTitleRes() {
        return R.string.hw_add_homework;
    }

    @Override
    protected boolean hasTitle() {
        return true;
    }

    @Override
    protected boolean hasReceivers() {
        return true;
    }

    @Override
    protected boolean validate() {
        return checkTitle() && super.validate();
    }
}
