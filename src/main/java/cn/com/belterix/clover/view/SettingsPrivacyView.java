/*
 * Activity screen that shows and edits two privacy levels, space visibility and who may send chat
 * messages, as two radio groups. On create the levels come either from a local cache or, on the
 * app executor, from the setting service, and the result reaches the UI thread as a message code
 * through MyHandler. Once flush() has checked the buttons and cleared isFirst, a tap hides the
 * settings, shows the spinner and runs a ChangePrivacy task. That task sends both levels to the
 * server, updates the fields and rewrites the cache. The level fields and privacySetting are
 * written on worker threads and read on the UI thread.
 */
package cn.com.belterix.clover.view;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.manager.dto.PrivacySettingDTO;
import cn.com.belterix.clover.manager.tweet.SettingService;
import cn.com.belterix.clover.widget.FoxToast;
import cn.com.belterix.clover.widget.HeaderView;
import cn.com.belterix.clover.widget.ViewType;
import cn.com.belterix.exception.HttpException;
import cn.com.belterix.tweet.entity.PrivacySetting;
import cn.com.belterix.tweet.exception.SettingException;

import com.ioc.annotation.Inject;
import com.ioc.annotation.ViewInject;
import com.ioc.view.FoxIocActivity;
import com.tencent.stat.StatService;
import com.tools.CacheUtils;
import com.melvirix.R;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * 
 * 隐私设置界面
 */
public class SettingsPrivacyView extends FoxIocActivity {
	
	/**
	 * Sent when loading fails; msg.obj carries the error text that showErrorMsg puts in a toast.
	 */
	public static final int VIEW_STATE_ERROR				   		=    -1;
	
	/**
	 * Sent once both level fields are filled, from cache or server; handled by onSynSuccess.
	 */
	public static final int VIEW_STATE_SYN_SETTINGS_SUCCESS   		=     0;
	public static final int VIEW_STATE_SYN_SETTINGS_FAIL      		=     1;
	
	/**更改设置项结果*/
	public static final int VIEW_STATE_UPDATE_SETTING_SUCCESS 		=     3;
	/**
	 * Sent when the server call for a change throws; msg.obj carries the error text.
	 */
	public static final int VIEW_STATE_UPDATE_SETTING_FAILED  		=     4;
	
	/**
	 * Levels serve both as stored values and as child indexes in each radio group, so child order
	 * must match them; index 2 (FRIENDS_ONLY) is the child hidden for parents.
	 */
	public static final int ALL_IN_SCHOOL							= 0;
	public static final int CLASSMATES_FRIENDS						= 1;
	public static final int FRIENDS_ONLY							= 2;
	public static final int MYSELF_ONLY								= 3;
	
	/**
	 * Defaults hold only until a load replaces them.
	 */
	private int privacyZone = ALL_IN_SCHOOL;
	private int privacyChatMessage = FRIENDS_ONLY;
	/**
	 * Stays true until flush() first checks the buttons; while true, listener callbacks caused by
	 * programmatic setChecked send no change request.
	 */
	private boolean isFirst= true;

	private HeaderView headerView;
	
	@ViewInject(id=R.id.loading_box)
	private View vLoadingBox;
	@ViewInject(id=R.id.loading)
	private ImageView ivLoading;
	@ViewInject(id=R.id.view_settings_privacy)
	private View vSettings;
	
	@ViewInject(id=R.anim.circle)
	private Animation animCircle;
	@Inject
	private SettingService settingService;
	@ViewInject(id=R.id.view_settings_privacy_zone_title)
	private TextView zoneSettingTitle;
	@ViewInject(id=R.id.view_settings_privacy_zone)
	private RadioGroup rgZone;
	@ViewInject(id=R.id.view_settings_privacy_receive_whose_chat_message_title)
	private TextView tvChatMessageTitle;
	@ViewInject(id=R.id.view_settings_privacy_receive_whose_chat_message)
	private RadioGroup rgChatMessage;
	@Inject
	private CacheUtils cacheUtilsForPrivacySettings;
	private PrivacySetting privacySetting;
	private AppContext appContext;
	/**
	 * Created with the activity; the handler runs on the thread that builds the activity, so
	 * queued messages are handled on the UI thread.
	 */
	private MyHandler settingsHandler = new MyHandler(this);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.view_settings_privacy);
		appContext = (AppContext)getApplication();
		cacheUtilsForPrivacySettings.setContext(this);
		
		headerView = new HeaderView(this,ViewType.SETTINGS_SON);
		headerView.onCreate(savedInstanceState);
		
		// The spinner runs until hideLoadingView clears it after a load result.
		ivLoading.startAnimation(animCircle);
		
		// Parents get no zone group and no zone listener; their settings are read from the server.
		if(appContext.getHost().isParent()) {
			zoneSettingTitle.setVisibility(View.GONE);
			rgZone.setVisibility(View.GONE);
			
			loadPrivacySettingsFromServer();
			
		} else {
			// 判断本地是否有隐私设置缓存
			if(cacheUtilsForPrivacySettings.isExistDataCache(appContext.getPrivacySettingCacheName())
					&& !cacheUtilsForPrivacySettings.isCacheDataFailure(appContext.getPrivacySettingCacheName())) {
				// Taken only when a cache entry exists and isCacheDataFailure reports false for
				// it; otherwise the server is asked.
				loadPrivacySettingsFromCache();
			} else {
				loadPrivacySettingsFromServer();
			}
			
			// Maps each zone button id to its level constant; ids not listed are ignored.
			rgZone.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					switch(checkedId) {
					
					case R.id.view_settings_privacy_zone_school:
						if(!isFirst) {
							changePrivacy("spacePrivacy", ALL_IN_SCHOOL);
						}
						break;
					case R.id.view_settings_privacy_zone_classmates:
						if(!isFirst) {
							changePrivacy("spacePrivacy", CLASSMATES_FRIENDS);
						}
						break;
					case R.id.view_settings_privacy_zone_friends:
						if(!isFirst) {
							changePrivacy("spacePrivacy", FRIENDS_ONLY);
						}
						break;
					case R.id.view_settings_privacy_zone_self:
						if(!isFirst) {
							changePrivacy("spacePrivacy", MYSELF_ONLY);
						}
						break;
					}
				}
			});

		}
		// Uses the checked button's child index as the level, e.g. the third child gives 2
		// (FRIENDS_ONLY), so it relies on child order matching the constants.
		rgChatMessage.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if(!isFirst) {
					changePrivacy("messagePrivacy", group.indexOfChild(group.findViewById(checkedId)));
				}
			}
		});
	}

	/**
	 * Runs synchronously on the UI thread yet still posts the success code, so cache and server
	 * loads finish through the same onSynSuccess path.
	 */
	private void loadPrivacySettingsFromCache() {
		headerView.setTitle(R.string.view_settings_syning);
		privacySetting = (PrivacySetting)cacheUtilsForPrivacySettings.readObject(appContext.getPrivacySettingCacheName());
		privacyZone = privacySetting.getSpacePrivacy();
		privacyChatMessage = privacySetting.getMessagePrivacy();
		settingsHandler.sendEmptyMessage(VIEW_STATE_SYN_SETTINGS_SUCCESS);
	}

	/**
	 * The title shows the syncing text while the task runs; the result arrives only through
	 * settingsHandler.
	 */
	private void loadPrivacySettingsFromServer() {
		headerView.setTitle(R.string.view_settings_syning);
		appContext.getExecutor().execute(loadPrivacySettingsTask);
	}
	
	/**
	 * flush() comes last so isFirst is cleared only after the buttons match the loaded levels.
	 */
	private void onSynSuccess() {
		headerView.setTitle(R.string.view_settings_privacy);
		hideLoadingView();
		showSettingsView();
		flush();
	}
	
	/**
	 * Called from the worker thread; the toast and view changes must happen on the UI thread, so
	 * the text travels in a Message.
	 */
	private void sendErrorMessage(String errorMsg) {
		Message msg = new Message();
		msg.what = VIEW_STATE_ERROR;
		msg.obj = errorMsg;
		settingsHandler.sendMessage(msg);
	}
	
	private void showErrorMsg(String errorMsg) {
		FoxToast.showException(this, getString(R.string.view_settings_syn_failed, errorMsg), 
				Toast.LENGTH_SHORT);
		// flush() is not called here, so isFirst stays true and the buttons keep their unchecked
		// state.
		hideLoadingView();
		showSettingsView();
	}
	
	private void sendUpdateFailMessage(String errorMsg) {
		Message msg = new Message();
		msg.what = VIEW_STATE_UPDATE_SETTING_FAILED;
		msg.obj = errorMsg;
		settingsHandler.sendMessage(msg);
	}
	
	/**
	 * The task has already stored the new level in its field, so flush() shows it and re-arms the
	 * listeners.
	 */
	private void onUpdateSettingSuccess() {
		hideLoadingView();
		showSettingsView();
		
		flush();

		FoxToast.showToast(this,R.string.view_settings_update_success,Toast.LENGTH_SHORT);
	}
	
	private void onUpdateSettingFailed(String errorMsg) {
		FoxToast.showException(this, getString(R.string.view_settings_update_failed, errorMsg), 
				Toast.LENGTH_LONG);
		hideLoadingView();
		showSettingsView();

		// flush() re-checks radio buttons, which fires the listeners. Setting isFirst back to
		// true first stops that restore from sending another change request. flush() clears the
		// flag again at the end.
		isFirst = true;
		// 这里只是按钮还原回去
		flush();
	}
	
	private void hideLoadingView() {
		ivLoading.clearAnimation();
		vLoadingBox.setVisibility(View.GONE);
	}
	
	private void showLoadingView() {
		headerView.setTitle(R.string.view_settings_syning);
		vLoadingBox.setVisibility(View.VISIBLE);
		ivLoading.startAnimation(animCircle);
	}
	
	/**
	 * For parents the zone group is already gone from onCreate; the child at index 2 is hidden in
	 * both groups.
	 */
	private void showSettingsView() {
		headerView.setTitle(R.string.view_settings_privacy);
		vSettings.setVisibility(View.VISIBLE);

		// 家长端隐藏第三个选项
		if(appContext.getHost().isParent()) {
			((RadioButton)rgChatMessage.getChildAt(FRIENDS_ONLY)).setVisibility(View.GONE);
			((RadioButton)rgZone.getChildAt(FRIENDS_ONLY)).setVisibility(View.GONE);
		}
	}
	
	private void hideSettingsView() {
		vSettings.setVisibility(View.GONE);
	}
	
	/**刷新页面数据*/
	private void flush() {
		((RadioButton)rgChatMessage.getChildAt(privacyChatMessage)).setChecked(true);
		((RadioButton)rgZone.getChildAt(privacyZone)).setChecked(true);
		// Cleared only after both setChecked calls, whose listener callbacks therefore send
		// nothing; levels must be valid child indexes (0 to 3), or getChildAt returns null and the
		// cast call fails.
		isFirst = false;
	}
	
	/**改变隐私设置*/
	private void changePrivacy(String privacyModule, int value) {
		// Hiding the settings blocks further taps while the request is in flight.
		hideSettingsView();
		showLoadingView();
		appContext.getExecutor().execute(new ChangePrivacy(privacyModule, value));
	}
	
	/**修改隐私设置需要刷新缓存*/
	private void flushCache() {
		// Needs privacySetting from an earlier load; runs on the worker thread only after the
		// server call returned without an exception.
		privacySetting.setMessagePrivacy(privacyChatMessage);
		privacySetting.setSpacePrivacy(privacyZone);
		cacheUtilsForPrivacySettings.saveObject(privacySetting, appContext.getPrivacySettingCacheName());
	}

	/**加载隐私设置任务**/
	private Runnable loadPrivacySettingsTask = new Runnable() {

		@Override
		public void run() {
			try {
				// Runs on the executor thread: the fields are set, the cache is written, and only
				// then is success posted; SettingException and HttpException become an error
				// message, and other exceptions are not caught here.
				privacySetting = settingService.loadPrivacySetting(appContext.getHost().getId(), SettingsPrivacyView.this);

				privacyZone = privacySetting.getSpacePrivacy();
				privacyChatMessage = privacySetting.getMessagePrivacy();

				cacheUtilsForPrivacySettings.saveObject(privacySetting, appContext.getPrivacySettingCacheName());

				settingsHandler.sendEmptyMessage(VIEW_STATE_SYN_SETTINGS_SUCCESS);
			} catch (SettingException e) {
				e.printStackTrace();
				sendErrorMessage(e.getMessage());
			} catch (HttpException e) {
				sendErrorMessage(e.getMessage());
				e.printStackTrace();
			}
		}
	};
	/***
	 * 
	 * ChangePrivacy
	 * 
	 * 改变策略内部类
	 */
	private class ChangePrivacy implements Runnable{
		/**
		 * The module name picks which level changes; value is the new level for that module.
		 */
		String privacyModule;
		int value;

		private ChangePrivacy(String privacyModule, int value) {
			this.privacyModule = privacyModule;
			this.value = value;
		}

		@Override
		public void run() {
			try {
				// Both levels are always sent: the changed one from value, the other from its
				// current field, each converted by privacyValueNative2Server with the host role.
				// Example: zone at 0 and messages set to 3 sends spacePrivacy=convert(0) and
				// messagePrivacy=convert(3), then privacyChatMessage becomes 3.
				if("messagePrivacy".equals(this.privacyModule)) {
					HashMap<String, Object> params = new HashMap<String, Object>();
					//有些参数值是学生端与家长端区别的
					params.put("spacePrivacy", PrivacySettingDTO.privacyValueNative2Server(privacyZone,
							appContext.getHostRole()));
					params.put("messagePrivacy", PrivacySettingDTO.privacyValueNative2Server(value,
							appContext.getHostRole()));
					settingService.changePrivacySetting(appContext.getHost().getId(), appContext.getHostRole(),
							params, SettingsPrivacyView.this);

					// Updated only after the server call returns, so on failure the field keeps
					// the old level and onUpdateSettingFailed restores the buttons to it.
					privacyChatMessage = value;

				} else if("spacePrivacy".equals(this.privacyModule)) {
					HashMap<String, Object> params = new HashMap<String, Object>();
					//有些参数值是学生端与家长端区别的
					params.put("spacePrivacy", PrivacySettingDTO.privacyValueNative2Server(value,
							appContext.getHostRole()));
					params.put("messagePrivacy", PrivacySettingDTO.privacyValueNative2Server(privacyChatMessage,
							appContext.getHostRole()));
					settingService.changePrivacySetting(appContext.getHost().getId(), appContext.getHostRole(),
							params, SettingsPrivacyView.this);

					privacyZone = value;
				}
				// 保存到缓存
				flushCache();
				settingsHandler.sendEmptyMessage(VIEW_STATE_UPDATE_SETTING_SUCCESS);
			}  catch (SettingException e) {
				e.printStackTrace();
				sendUpdateFailMessage(e.getMessage());
			} catch (HttpException e) {
				e.printStackTrace();
				sendUpdateFailMessage(e.getMessage());
			}
		}
	}
	
	/**
	 * Static with a weak reference, so queued messages do not keep a finished activity alive; if
	 * it has been collected the message is dropped.
	 */
	static class MyHandler extends Handler {
		
		WeakReference<SettingsPrivacyView> reference;
		
		public MyHandler(SettingsPrivacyView activity) {
			reference = new WeakReference<SettingsPrivacyView>(activity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			SettingsPrivacyView activity = reference.get();
			if(activity == null) {
				return;
			}
			// Codes not listed, such as VIEW_STATE_SYN_SETTINGS_FAIL, fall through to the base
			// handler.
			switch(msg.what) {
				case VIEW_STATE_SYN_SETTINGS_SUCCESS:
					activity.onSynSuccess();
					break;
				case VIEW_STATE_ERROR:
					String errorMsg = (String)msg.obj;
					activity.showErrorMsg(errorMsg);
					break;
				case VIEW_STATE_UPDATE_SETTING_SUCCESS:
					activity.onUpdateSettingSuccess();
					break;
				case VIEW_STATE_UPDATE_SETTING_FAILED:
					errorMsg = (String)msg.obj;
					activity.onUpdateSettingFailed(errorMsg);
					break;
			}
			super.handleMessage(msg);
		}
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
    @Override
    protected void onResume() {
        // Page tracking is keyed by the privacy title string; onPause ends the same page name.
        StatService.trackBeginPage(this, getString(R.string.view_settings_privacy));
        super.onResume();
    }
    
    @Override
    protected void onPause() {
        StatService.trackEndPage(this, getString(R.string.view_settings_privacy));
        super.onPause();
    }

	@Override
	public String getBeanLocation() {
		return "beans.xml";
	}

	@Override
	public Class<?> getViewClass() {
		return this.getClass();
	}

}
