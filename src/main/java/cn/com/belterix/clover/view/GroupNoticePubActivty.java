/*
 * Configures the shared BasePublishActivity screen for a group notice. Each hook returns a fixed
 * camera action, tweet type, view type and title resource, and hasTitle returning true turns on
 * the title field. onCreate runs the base setup first, then puts the forum's name in the header
 * when the intent carries a named forum. validate is the check the base consults before sending:
 * it needs both a title and words, and it shows a warning toast for the first one missing.
 */
package cn.com.belterix.clover.view;

import android.os.Bundle;
import android.widget.Toast;

import cn.com.belterix.clover.manager.dto.ForumDTO;
import cn.com.belterix.clover.manager.utils.Constants;
import cn.com.belterix.clover.widget.FoxToast;
import cn.com.belterix.clover.widget.ViewType;
import cn.com.belterix.tweet.entity.Tweet;

import com.utils.StringUtils;
import com.melvirix.R;

/**
 * 群公告: a notice of a group (extra "key_forum_dto"), sent to the classes of the group's teacher as
 * a notice item; it needs a title and words. Pictures are picked with the camera action
 * Constants.CAMERA_GROUP_NOTICE; the item goes to UploadService.
 */
public class GroupNoticePubActivty extends BasePublishActivity {

    @Override
    protected String getCameraAction() {
        return Constants.CAMERA_GROUP_NOTICE;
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
        return R.string.group_notice_publish_title;
    }

    @Override
    protected boolean hasTitle() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ForumDTO forum = getIntent().getParcelableExtra("key_forum_dto");
        // Without a forum, or with an empty name, the header keeps whatever title the base setup
        // gave it.
        if (forum != null && !StringUtils.isEmpty(forum.getName())) {
            headerView.setTitle(forum.getName());
        }
    }

    @Override
    protected boolean validate() {
        // The title is checked before the words, so when both are empty only the title warning
        // appears.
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
}
