package cn.com.belterix.clover.view;

import android.widget.Toast;

import cn.com.belterix.clover.manager.utils.Constants;
import cn.com.belterix.clover.widget.FoxToast;
import cn.com.belterix.tweet.entity.Tweet;

import com.melvirix.R;

/**
 * 拍照布置作业: homework given as photos (of the book or the worksheet) with optional words, to the
 * chosen classes. Pictures are required. Its camera action is "start_from_upload".
 */
public class HomeWorkPubView extends HWAddHomeWorkActivity {

    @Override
    protected String getCameraAction() {
        return Constants.CAMERA_UPLOAD_HOMEWORK;
    }

    @Override
    protected Tweet.TweetType getTweetType() {
        return Tweet.TweetType.HOMEWORK;
    }

    @Override
    protected int getTitleRes() {
        return R.string.pub_homework;
    }

    @Override
    protected boolean hasTitle() {
        return false;
    }

    @Override
    protected boolean validate() {
        if (!hasPictures()) {
            FoxToast.showWarning(this, R.string.ex_tweet_picture_not_found, Toast.LENGTH_SHORT);
            return false;
        }
        return true;
    }
}
