/*
 * Lets the user switch message notifications on and off. Stored per-user flags are loaded into the
 * boolean fields, and the checkboxes are set from them. Each change then sends only that one key
 * to the server in a background task. The task's success callback writes every field back to the
 * local database and to the NativeUtils instance. The fields are the shared state between the
 * checkbox listener, the network task and the save step. The account's role decides which
 * notification rows are shown and wired.
 */
package cn.com.belterix.clover.view;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.task.BaseTask;
import cn.com.belterix.clover.album.task.DefaultFeedListener;
import cn.com.belterix.clover.model.ContactItem;
import cn.com.belterix.clover.model.NativeSetting;
import cn.com.belterix.clover.utils.NativeUtils;
import cn.com.belterix.clover.widget.FoxToast;
import cn.com.belterix.clover.widget.HeaderView;
import cn.com.belterix.clover.widget.ViewType;

import com.ioc.annotation.Inject;
import com.ioc.annotation.ViewInject;
import com.ioc.view.FoxIocActivity;
import com.lidroid.xutils.db.DbException;
import com.lidroid.xutils.db.DbManager;
import com.lidroid.xutils.db.DbUtils;
import com.lidroid.xutils.util.LogUtils;
import com.tencent.stat.StatService;
import com.tools.HttpUtils;
import com.tools.SharedPreferenceUtils;
import com.melvirix.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SettingsMessageView extends FoxIocActivity {

	private HeaderView headerView;
	@Inject
	private HttpUtils httpUtils;
	@ViewInject(id = R.id.view_settings_sound)
	private CheckBox toggleSoundRemind;
	@ViewInject(id = R.id.view_settings_vibration)
	private CheckBox toggleVibrationRemind;
	@ViewInject(id = R.id.view_settings_msg_select_interval)
	private TextView tvSelectMsgReceiveInterval;
	@ViewInject(id = R.id.view_settings_sound_box)
	private View vSoundSetting;
	@ViewInject(id = R.id.view_settings_vibration_box)
	private View vVibrationSetting;

	@ViewInject(id = R.id.view_tween_notice)
	private CheckBox cbTweenNotice;
	@ViewInject(id = R.id.view_info_notice)
	private CheckBox cbInfoNotice;
	@ViewInject(id = R.id.view_me_notice)
	private CheckBox cbAtMeNotice;
	@ViewInject(id = R.id.view_group_msg)
	private CheckBox cbGroupNotice;
	@ViewInject(id = R.id.view_weike_notice)
	private CheckBox cbWeiKeNotice;
	@ViewInject(id = R.id.view_homework_notice)
	private CheckBox cbHomeWorkNotice;
	@ViewInject(id = R.id.view_exam_notice)
	private CheckBox cbExamNotice;
	
	@ViewInject(id = R.id.view_settings_weike_notice)
	private View weikeView;
	@ViewInject(id = R.id.view_settings_exam_notice)
	private View examView;
	
	/**
	 * Every flag defaults to true, so a user with no stored setting sees all notifications
	 * enabled.
	 */
	private AppContext appContext;
	private boolean isSoundRemind = true;
	private boolean isVibrationRemind = true;
	private boolean isTweenNotice = true;
	private boolean isInfoNotice = true;
	private boolean isGroupNotice = true;
	private boolean isWeiKeNotice = true;
	private boolean isHomeWorkNotice = true;
	private boolean isExamNotice = true;
	private boolean isAtMeNotice = true;
	private DbUtils db;
	private NativeSetting nativeSetting;
	/**
	 * Created on the first sync and reused by every later task, so each task reports to the same
	 * callbacks and feed listener.
	 */
	private BaseTask.TaskListener<Boolean> mListener;
	private DefaultFeedListener mFeed;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_settings_msg);
		appContext = (AppContext) getApplication();
		SharedPreferenceUtils.getInstances("account_settings", this);
		headerView = new HeaderView(this, ViewType.SETTINGS_SON);
		headerView.onCreate(savedInstanceState);
		db = DbManager.getCloverDbUtils(this);
		// Loading must come before initNotificationSettings, or the boxes would be checked from
		// the defaults instead of the stored values.
		loadNativeSettings();
		initNotificationSettings();
	}

	private void loadNativeSettings() {
		// When no stored setting exists, the fields keep their true defaults and nativeSetting
		// stays null until saveNativeSettings creates one.
		nativeSetting = NativeUtils.getInstance(null).getNativeSettings();
		if(nativeSetting != null) {
			isSoundRemind = nativeSetting.getIsSoundRemind();
			isVibrationRemind = nativeSetting.isVibrationRemind();
			isTweenNotice = nativeSetting.isTweet();
			isInfoNotice = nativeSetting.isInfoNotice();
			isGroupNotice = nativeSetting.isGroupNotice();
			isWeiKeNotice = nativeSetting.isWeiKeNotice();
			isHomeWorkNotice = nativeSetting.isHomeWorkNotice();
			isExamNotice = nativeSetting.isExamNotice();
			isAtMeNotice = nativeSetting.isAtMeNotice();
		}
	}

	/**
	 * Stamps the record with the current host's id and copies all nine flags, not just the one
	 * that changed. A DbException is only logged, and the in-memory NativeUtils setting is updated
	 * even when the database write fails.
	 */
	private void saveNativeSettings() {
		if(nativeSetting == null) {
			nativeSetting = new NativeSetting();
		}
		nativeSetting.setUserId(appContext.getHost().getId());
		nativeSetting.setIsSoundRemind(isSoundRemind);
		nativeSetting.setIsVibrationRemind(isVibrationRemind);
		nativeSetting.setIsTweet(isTweenNotice);
		nativeSetting.setInfoNotice(isInfoNotice);
		nativeSetting.setGroupNotice(isGroupNotice);
		nativeSetting.setWeiKeNotice(isWeiKeNotice);
		nativeSetting.setHomeWorkNotice(isHomeWorkNotice);
		nativeSetting.setExamNotice(isExamNotice);
		nativeSetting.setAtMeNotice(isAtMeNotice);
		try {
			db.saveOrUpdate(nativeSetting);
		} catch (DbException e) {
			LogUtils.e(e.getMessage());
		}
		NativeUtils.getInstance(appContext).setNativeSetting(nativeSetting);
	}

	/**
	 * Each box is checked before its listener is attached, so the initial setChecked calls do not
	 * start any server sync.
	 */
	private void initNotificationSettings() {
		ContactItem account = appContext.getHost();
		toggleSoundRemind.setChecked(isSoundRemind);
		toggleSoundRemind.setOnCheckedChangeListener(listener);
		toggleVibrationRemind.setChecked(isVibrationRemind);
		toggleVibrationRemind.setOnCheckedChangeListener(listener);
		cbTweenNotice.setChecked(isTweenNotice);
		cbTweenNotice.setOnCheckedChangeListener(listener);
		cbInfoNotice.setChecked(isInfoNotice);
		cbInfoNotice.setOnCheckedChangeListener(listener);
		cbAtMeNotice.setChecked(isAtMeNotice);
		cbAtMeNotice.setOnCheckedChangeListener(listener);
		cbGroupNotice.setChecked(isGroupNotice);
		cbGroupNotice.setOnCheckedChangeListener(listener);
		cbHomeWorkNotice.setChecked(isHomeWorkNotice);
		cbHomeWorkNotice.setOnCheckedChangeListener(listener);
		// Parents get neither the weike row nor the exam row. Teachers get the exam row only, and
		// every other role gets both. A box in a hidden row never gets the listener, so it can
		// never trigger a sync.
		if(account.isParent()) {
			weikeView.setVisibility(View.GONE);
			examView.setVisibility(View.GONE);
		} else if(account.isTeacher()) {
			weikeView.setVisibility(View.GONE);
			cbExamNotice.setChecked(isExamNotice);
			cbExamNotice.setOnCheckedChangeListener(listener);
		} else {
			cbWeiKeNotice.setChecked(isWeiKeNotice);
			cbWeiKeNotice.setOnCheckedChangeListener(listener);
			cbExamNotice.setChecked(isExamNotice);
			cbExamNotice.setOnCheckedChangeListener(listener);
		}
	}
	
	/**
	 * Ends the same named page that onResume begins, so the two tracking calls stay paired across
	 * the screen's pause and resume.
	 */
	@Override
	protected void onPause() {
		StatService.trackEndPage(this, getString(R.string.view_settings_new_msg_remind));
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		headerView.setTitle(R.string.view_settings_new_msg_remind);
		StatService.trackBeginPage(this, getString(R.string.view_settings_new_msg_remind));
		super.onResume();
	}

	/**
	 * Shared by every checkbox. It maps the view id to its field and server key; ids that are not
	 * listed fall through to default and are ignored.
	 */
	private CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			switch (buttonView.getId()) {
			case R.id.view_settings_sound:
				isSoundRemind = isChecked;
				// Setting an unchecked box to false again does not change its state, so
				// CompoundButton does not call this listener again and no loop starts.
				if(!isSoundRemind) {
					toggleSoundRemind.setChecked(false);
				}
				synNoticeConfigs("isSoundRemind", isSoundRemind);
				break;
			case R.id.view_settings_vibration:
				isVibrationRemind = isChecked;
				if(!isVibrationRemind) {
					toggleVibrationRemind.setChecked(false);
				}
				synNoticeConfigs("isVibrationRemind", isVibrationRemind);
				break;
			case R.id.view_tween_notice:
				isTweenNotice = isChecked;
				synNoticeConfigs("isTweenNotice", isTweenNotice);
				break;
			case R.id.view_me_notice:
				isAtMeNotice = isChecked;
				synNoticeConfigs("isAtMeNotice", isAtMeNotice);
				break;
			case R.id.view_group_msg:
				isGroupNotice = isChecked;
				synNoticeConfigs("isGroupNotice", isGroupNotice);
				break;
			case R.id.view_weike_notice:
				isWeiKeNotice = isChecked;
				synNoticeConfigs("isWeiKeNotice", isWeiKeNotice);
				break;
			case R.id.view_homework_notice:
				isHomeWorkNotice = isChecked;
				synNoticeConfigs("isHomeWorkNotice", isHomeWorkNotice);
				break;
			case R.id.view_exam_notice:
				isExamNotice = isChecked;
				synNoticeConfigs("isExamNotice", isExamNotice);
				break;
			case R.id.view_info_notice:
				isInfoNotice = isChecked;
				synNoticeConfigs("isInfoNotice", isInfoNotice);
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Builds the address from the HTTP host, the path segment services/lexin/, the current user id
	 * and /setNoticeConfig. It then adds the single key as a parameter; for example, unchecking
	 * exam sends isExamNotice=false.
	 */
	private void synNoticeConfigs(final String key, final boolean value) {
		BaseTask<Void, Boolean> synTask = new BaseTask<Void, Boolean>(SettingsMessageView.this) {

			@Override
			protected Boolean doInBackground(Void... params) {
				String url = new StringBuilder().append(httpUtils.getHost()).append("services/lexin/").append(appContext.getHost().getId()).append("/setNoticeConfig").toString();
				Map<String, Object> mapParams = new HashMap<String, Object>();
				mapParams.put(key, value);
				url = httpUtils.formatUrl(url, mapParams);
				String result;
				boolean b;
				try {
					result = httpUtils.httpGetForString(appContext, url);
					// A response whose success field is missing or not a boolean gives false here.
					b = new JSONObject(result).optBoolean("success");
				} catch (Exception e) {
					b = false;
					// Errors are not thrown out of the background thread. They are wrapped in
					// AlbumConnectException and passed to publishProgress, and the task returns
					// false.
					publishProgress(new AlbumConnectException(e.getMessage()));
				}
				return b;
			}
			
		};
		// Built around the sound checkbox view once and then reused for every later task.
		if(mFeed == null) {
			mFeed = new DefaultFeedListener(toggleSoundRemind);
		}
		synTask.setFeedListener(mFeed);
		
		if(mListener == null) {
			mListener = new BaseTask.TaskListener<Boolean>() {
				@Override
				public void onSucess(Boolean result) {
					// Persists the current state of all fields, including any other toggles whose
					// own requests are still pending.
					saveNativeSettings();
				}

				@Override
				public void onFailed(AlbumConnectException exception) {
					// The checkbox and its field keep the new value even after this warning, so
					// the screen can differ from what the server holds.
					FoxToast.showWarning(SettingsMessageView.this, exception.getMessage(), Toast.LENGTH_SHORT);
				}
			};
		}
		synTask.setTaskListener(mListener);
		// Every toggle starts its own task; quick toggles run as separate requests with no
		// ordering between them.
		synTask.execute();
	}
}
