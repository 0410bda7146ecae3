/*
 * Overrides three hooks of BasePublishActivity: the camera action used to pick pictures, the title
 * resource, and the words to publish, which are prefixed here with the activity's name.
 */
package cn.com.belterix.clover.view;

import cn.com.belterix.clover.manager.utils.Constants;

import com.utils.StringUtils;
import com.melvirix.R;

/**
 * 参与活动: a post with words and pictures taking part in a class activity (extra "title", the
 * activity's name, heads the words). Pictures are picked with the camera action
 * Constants.CAMERA_COMMENT; the item goes to UploadService.
 */
public class ReplyActivityActivity extends BasePublishActivity {

    @Override
    protected String getCameraAction() {
        return Constants.CAMERA_COMMENT;
    }

    @Override
    protected int getTitleRes() {
        return R.string.reply_activity_title;
    }

    /** The activity's name heads the words. */
    @Override
    protected String getWords() {
        String words = super.getWords();
        String activity = getIntent().getStringExtra("title");
        // With no activity name or no words the words go out unchanged, so an empty post never
        // gets a prefix on its own.
        if (StringUtils.isEmpty(activity) || StringUtils.isEmpty(words)) {
            return words;
        }
        return getString(R.string.reply_activity_prefix, activity) + words;
    }
}
