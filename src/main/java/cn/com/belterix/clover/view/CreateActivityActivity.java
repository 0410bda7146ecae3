package cn.com.belterix.clover.view;

import android.widget.Toast;

import cn.com.belterix.clover.manager.utils.Constants;
import cn.com.belterix.clover.widget.FoxToast;
import cn.com.belterix.clover.widget.ViewType;
import cn.com.belterix.tweet.entity.Tweet;

import com.utils.StringUtils;
import com.melvirix.R;

/**
 * 发起活动: announces a class activity to the class feed: its name (title), description, pictures and
 * voice. Pictures are picked with the camera action Constants.CAMERA_CREATE_ACTIVITY; the item
 * goes to UploadService.
 */
public class CreateActivityActivity extends BasePublishActivity {

    @Override
    protected String getCameraAction() {
        return Constants.CAMERA_CREATE_ACTIVITY;
    }

    @Override
    protected Tweet.TweetType getTweetType() {
        return Tweet.TweetType.TWEET;
    }

    @Override
    protected ViewType getPublishViewType() {
        return ViewType.TWEET_PUB_NOTE;
    }

    @Override
    protected int getTitleRes() {
        return R.string.create_activity_title;
    }

    @Override
    protected boolean hasTitle() {
        return true;
    }

    @Override
    protected boolean validate() {
        if (StringUtils.isEmpty(getTitleText())) {
            FoxToast.showWarning(this, R.string.tweet_pub_title_empty, Toast.LENGTH_SHORT);
            return false;
        }
        return super.validate();
    }
}
