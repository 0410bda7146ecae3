package cn.com.belterix.clover.widget;

import android.app.Activity;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.album.tools.UIhelper;
import cn.com.belterix.clover.common.SettingManager;
import cn.com.belterix.clover.utils.PopupWindowHelper;
import cn.com.belterix.clover.utils.UIUtils;
import cn.com.belterix.clover.view.NotePubView;

import com.utils.DateUtils;
import com.melvirix.R;

import java.util.Date;

/**
 * The feed's publish menu: an essay, today's mood (once a day) and, for teachers with a class, a
 * class notice. Users without class rights are offered to join a class instead.
 */
public class TweetPopuWindow extends PopupWindowHelper {

	// Assigned in getView(), which the base constructor calls: no initialisers here.
	private View vNotice;

	public TweetPopuWindow(Activity activity, View anchor) {
		super(activity, anchor);
	}

	@Override
	public View getView() {
		View view = View.inflate(mContext, R.layout.tweet_popuwindow, null);
		vNotice = view.findViewById(R.id.tweet_popu_notice);
		view.findViewById(R.id.tweet_popu_bg).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		view.findViewById(R.id.tweet_popu_essay).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if (authorized()) {
					Intent intent = new Intent(mContext, NotePubView.class);
					intent.putExtra("key_main_menu_id", 11);
					mContext.startActivity(intent);
				}
			}
		});
		view.findViewById(R.id.tweet_popu_mood).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if (!authorized()) {
					return;
				}
				String today = DateUtils.formatDay(new Date());
				if (today.equals(AppContext.getSharedPreferenceUtils().getString(AppContext.getInstance().getHost().getId()))) {
					FoxToast.showToast(mContext, R.string.view_emotion_tweet_publish_failer, 0);
				} else {
					Intent intent = new Intent(mContext, NotePubView.class);
					intent.putExtra("key_main_menu_id", R.id.view_main_menu_note_emotion);
					mContext.startActivity(intent);
				}
			}
		});
		vNotice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				UIUtils.toTweetPubView(mContext, ViewType.TWEET_PUB_NOTIFACATION, false);
			}
		});
		return view;
	}

	private boolean authorized() {
		AppContext appContext = AppContext.getInstance();
		if (appContext.OperAuthorVerify() || appContext.isAuthTeacherAccount()) {
			return true;
		}
		UIhelper.showJoinClassDialog((Activity) mContext, null);
		return false;
	}

	@Override
	public void show() {
		AppContext appContext = AppContext.getInstance();
		SettingManager setting = appContext.getSettingManager();
		vNotice.setVisibility(appContext.getHost().isTeacher() && setting.isHaveClass() ? View.VISIBLE : View.GONE);
		popupWindow.showAtLocation(parent, Gravity.NO_GRAVITY, 0, 0);
	}
}
