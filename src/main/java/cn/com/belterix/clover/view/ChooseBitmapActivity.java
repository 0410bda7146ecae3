package cn.com.belterix.clover.view;

import android.widget.Toast;

import cn.com.belterix.clover.manager.utils.Constants;
import cn.com.belterix.clover.widget.FoxToast;
import cn.com.belterix.clover.widget.ViewType;
import cn.com.belterix.tweet.entity.Tweet;

import com.melvirix.R;

/**
 * 作品: shows a work (pictures are required) with a few words on the class feed. Pictures are picked
 * with the camera action Constants.OPUS_FILE; the item goes to UploadService.
 */
public class ChooseBitmapActivity extends BasePublishActivity {

    @Override
    protected String getCameraAction() {
        return Constants.OPUS_FILE;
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
        return R.string.choose_opus_title;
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
