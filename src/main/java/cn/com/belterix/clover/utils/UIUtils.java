/*
 * Opens app screens by building explicit Intents and starting them from the given Context. Each
 * method fills extras under fixed string keys, which the target activity must read with the same
 * keys. The tweet-detail and publish helpers use the ViewType to choose which extras to send, or
 * which activity to open.
 */
package cn.com.belterix.clover.utils;

import android.content.Context;
import android.content.Intent;

import cn.com.belterix.clover.manager.dto.ForumDTO;
import cn.com.belterix.clover.model.TweetItem;
import cn.com.belterix.clover.view.FleafChatView;
import cn.com.belterix.clover.view.HWAddHomeWorkActivity;
import cn.com.belterix.clover.view.TweetCommentView;
import cn.com.belterix.clover.view.TweetPubView;
import cn.com.belterix.clover.widget.ViewType;

import com.lidroid.xutils.util.LogUtils;

public class UIUtils {
	public static final String TAG = "Clover-UIUtils";

	/**
	 * 进入聊天界面
	 * 
	 * @param context
	 */
	public static void toChatView(final Context context, String contactId, String contactName) {
		final Intent intent = new Intent(context, FleafChatView.class);
		intent.putExtra("key_contact_id", contactId);
		intent.putExtra("key_contact_name", contactName);
		context.startActivity(intent);
	}
	
	/**
	 * 进入聊天界面
	 * 
	 * @param context
	 */
	public static void toChatView(final Context context, String jid, ForumDTO forumDTO) {
		// Unlike the other overload, no contact name is sent here: the forum DTO travels as its
		// own extra, and the jid reuses the contact-id key.
		final Intent intent = new Intent(context, FleafChatView.class);
		intent.putExtra("key_forum_dto", forumDTO);
		intent.putExtra("key_contact_id", jid);
		context.startActivity(intent);
	}

	/**
	 * 进入详情页面
	 * @param position
	 * @param tweetItem
	 * @param viewType
	 * @param context
	 */
	public static void toTweetDetailView(final int position,
			final TweetItem tweetItem, ViewType viewType, final Context context) {
		final Intent intent = new Intent(context, TweetCommentView.class);
		// The extras depend on the list that was tapped: main and square pass only the position,
		// mentions pass the item id, comment and praise notices pass the moduleId instead, and
		// class pictures pass the whole item. Any other view type sends no tweet extra.
		if (ViewType.MAIN == viewType || ViewType.SQUARE == viewType) {
			intent.putExtra("key_tweet_index", position);
		} else if (ViewType.TWEET_AT_ME == viewType) {
			intent.putExtra("key_tweet_id", tweetItem.getId());
			intent.putExtra("key_tweet_module", tweetItem.getModule());
		} else if (ViewType.TWEET_COMMENT_AT_ME == viewType) {
			LogUtils.d("tweetItem.getModuleId() = " + tweetItem.getModuleId());
			intent.putExtra("key_tweet_id", tweetItem.getModuleId());
			intent.putExtra("key_tweet_module", tweetItem.getModule());
		} else if (ViewType.TWEET_PRAISE_ME == viewType) {
			intent.putExtra("key_tweet_id", tweetItem.getModuleId());
			intent.putExtra("key_tweet_module", tweetItem.getModule());
		} else if (ViewType.CLASS_PICTURE == viewType) {
			intent.putExtra("key_tweet_entry", tweetItem);
		}
		// The view type is added for every case, as its toString() name, so the detail screen can
		// tell which of the extras above it received.
		intent.putExtra("key_view_type", viewType.toString());
		context.startActivity(intent);
	}

	/**
	 * 进入发布页面
	 * @param context
	 * @param type 发布新闻或者作业
	 * @param isSchoolNotice
	 */
	public static void toTweetPubView(final Context context, final ViewType type, boolean isSchoolNotice) {
		Intent intent = new Intent(context, TweetPubView.class);
		// Homework replaces the intent outright, so a different activity opens; the type extra
		// below is still added to the new intent.
		if (type == ViewType.TWEET_PUB_HOMEWORK) {
			intent = new Intent(context, HWAddHomeWorkActivity.class);
		} else if (type == ViewType.TWEET_PUB_NOTIFACATION) {
			// The school-notice flag is sent only for notification publishing, and other types
			// ignore isSchoolNotice.
			intent.putExtra("hasSchoolNotice", isSchoolNotice);
		}
		intent.putExtra("key_tweet_type", type);
		context.startActivity(intent);
	}

}
