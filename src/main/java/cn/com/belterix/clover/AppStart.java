/*
 * Splash activity that decides where the app starts. onCreate restores saved upload and download
 * jobs and starts usage statistics. On a first run or a changed version name it clears caches and
 * hands off to the introduction screen. Otherwise, when a username and password are saved, it
 * starts an account check in the background. A delayed handler task and the check's listener both
 * lead to showMainView, which routes to the main screen, the profile-completion fragment or the
 * login screen, and then stops whichever of the two is still pending.
 */
package cn.com.belterix.clover;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.task.BaseTask;
import cn.com.belterix.clover.album.task.CheckAccountTask;
import cn.com.belterix.clover.album.tools.TaskFactory;
import cn.com.belterix.clover.album.tools.UIhelper;
import cn.com.belterix.clover.common.SettingManager;
import cn.com.belterix.clover.manager.utils.Constants;
import cn.com.belterix.clover.view.IntroduceView;
import cn.com.belterix.clover.view.LoginView;
import cn.com.belterix.clover.view.Main;
import cn.com.belterix.clover.view.fragment.PerfectInfoFragment;
import cn.com.belterix.lechat.core.service.ContactService;

import com.ioc.annotation.Inject;
import com.ioc.annotation.ViewInject;
import com.ioc.view.FoxIocActivity;
import com.lidroid.xutils.util.LogUtils;
import com.tencent.stat.StatConfig;
import com.tencent.stat.StatService;
import com.tools.BitmapUtils;
import com.tools.CacheUtils;
import com.tools.SdCardUtils;
import com.utils.StringUtils;
import com.melvirix.R;

import java.io.FileNotFoundException;

public class AppStart extends FoxIocActivity {
	public static final String TAG = "Clover-AppStart";
	private AppContext appContext;
	private CheckAccountTask checkTask;
	/**
	 * Read from saved settings in onCreate; showMainView treats the account as known only when
	 * both username and password are non-empty.
	 */
	private String username, password, schoolId;
	@Inject
	private ContactService contactService;
	@ViewInject(id = R.id.clover_loading)
	private View vLoading;
	@ViewInject(id = R.id.splash_screen)
	private ImageView ivSplashScreen;
	private AnimationDrawable animLogin;
	private SettingManager setting;
	/**
	 * True when the activity is launched with the account transfer action; checkAccount then
	 * checks the transferred name instead of the saved username.
	 */
	private boolean isTrans;
	@Inject
	private CacheUtils cacheUtilsForTweet;
	/**
	 * Created on the main thread and carries the splash timer; its queue is cleared both in
	 * showMainView and in onDestroy.
	 */
	private Handler mHandler = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showTitleBar = false;
		setContentView(R.layout.view_splash_screen);
		appContext = (AppContext) getApplication();
		setting = appContext.getSettingManager();

		appContext.getRemoteManager().getRemoteProvider().loadOldDownloads();
		appContext.getUploadManager().getUploadJobProvider().loadOldDownloads();

		
		// 初始化MTA
		try {
			// A failure to start statistics is logged and ignored, so the splash keeps running and
			// the config calls below still run.
			StatService.startStatService(this, "YOUR_MTA_APP_KEY", "2.1.0");
		} catch (Exception e) {
			LogUtils.e("MTA start failed.");
		}
		StatConfig.setSendPeriodMinutes(180);
		StatConfig.setDebugEnable(false);
		StatConfig.setAutoExceptionCaught(true);

		// 检查sd卡
		if (!SdCardUtils.isSdCardExist()) {
			// Without an SD card, files are saved under the app's internal files directory
			// instead.
			Constants.fileDir = getFilesDir();
			LogUtils.d("没有SD卡，文件保存的根路径是：" + getFilesDir());
		}
		
		String savedVerion = setting.getString("key_version");
		try {
			String newVersion = getPackageManager().getPackageInfo(
					getPackageName(), 0).versionName;
			// An empty saved version means a first launch. Both that and a version change clear
			// caches, store the new version and show the introduction instead of the splash flow,
			// returning before any timer or check starts.
			if (StringUtils.isEmpty(savedVerion) || !newVersion.equals(savedVerion)) {
				appContext.clearAllCaches(cacheUtilsForTweet);
				setting.putConfig("key_version", newVersion);
				// 跳到新版本介绍
				Intent intent = new Intent(this, IntroduceView.class);
				intent.putExtra("key_welcome_back", true);
				startActivity(intent);
				finish();
				return;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		// 1000 ms is the splash length with no saved credentials. With credentials it becomes
		// 10000 ms, a ceiling on how long the account check may hold the splash.
		int duration = 1000;
		String action = getIntent().getAction();
		isTrans = "cn.com.belterix.ACCOUNT_TRANS".equals(action);
		username = setting.getString("key_username");
		password = setting.getString("key_password");

		if (!StringUtils.isEmpty(username) && !StringUtils.isEmpty(password)) {
			checkAccount();
			duration = 10000;
		}

		// The loading view's background must be an AnimationDrawable, or this cast throws.
		animLogin = (AnimationDrawable) vLoading.getBackground();

		Bitmap bm = null;
		// If the splash image file is missing, the layout's default image stays in place.
		try {
			bm = BitmapUtils.loadBitmap(this, setting.getSplashImageName());
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		if (bm != null)
			ivSplashScreen.setImageBitmap(bm);

		// Whichever comes first, this timer or the check listener, calls showMainView.
		// showMainView then removes pending callbacks and cancels the check, so neither runs it
		// a second time.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				showMainView();
			}
		}, duration);
		vLoading.setVisibility(View.VISIBLE);
		animLogin.start();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed only while the profile-completion fragment fills the container, where
		// it asks about logging out; in every other case false is returned, reporting the key as
		// unhandled.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			Fragment f = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
			if(f!=null && f instanceof PerfectInfoFragment){
				PerfectInfoFragment pf = (PerfectInfoFragment) f;
				pf.showLogoutDialog();
				return true;
			}
		}
		return false;
	}

	public void toMainView() {
		Intent intent = new Intent(this, Main.class);
		startActivity(intent);
		finish();
	}

	/**
	 * The login screen receives the saved credentials, which can be empty here, plus
	 * key_normal_sso set to true.
	 */
	public void toLoginView() {
		Intent intent = new Intent(this, LoginView.class);
		intent.putExtra("key_username", username);
		intent.putExtra("key_password", password);
		intent.putExtra("key_normal_sso", true);
		startActivity(intent);
		finish();
	}

	@Override
	protected void onDestroy() {
		// Dropping pending callbacks stops the timer from calling showMainView after the activity
		// is destroyed.
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	private void checkAccount() {
		// Task type CHECK_ACCOUNT from the factory is cast to CheckAccountTask, so the factory must
		// return that type for this id.
		checkTask = (CheckAccountTask) TaskFactory.getTaskInstance(this,
				TaskFactory.CHECK_ACCOUNT);
		checkTask.setTaskListener(checkListener);
		if (isTrans) {
			// In transfer mode the name comes from key_transname, while the password is still the
			// saved one.
			String userName = setting
					.getString("key_transname");
			checkTask.execute(userName, password);
		} else {
			checkTask.execute(username, password);
		}
	}

	private BaseTask.TaskListener<Boolean> checkListener = new BaseTask.TaskListener<Boolean>() {
		@Override
		public void onSucess(Boolean result) {
			// A rejected account opens login in relogin mode and finishes this activity.
			if (!result) {
				Intent intent = new Intent(AppStart.this, LoginView.class);
				intent.putExtra("key_username", username);
				intent.setAction("cn.com.belterix.Settings.ACCOUNT_RELOGIN");
				startActivity(intent);
				finish();
				return;
			}
			showMainView();
		}

		@Override
		public void onFailed(AlbumConnectException exception) {
			showMainView();
		}
	};

	public void showMainView() {
		String name = setting.getString("key_name");
		// Saved credentials plus a valid school id and a non-empty display name go to Main.
		// Credentials with either of those missing push the profile-completion fragment and keep
		// this activity open. No credentials go to login.
		if (!StringUtils.isEmpty(username) && !StringUtils.isEmpty(password)) {
			// A missing school id defaults to "-1" before StringUtils.verfySchoolId judges it.
			schoolId = setting.getString("key_user_school_id", "-1");
			if (StringUtils.verfySchoolId(schoolId) && !TextUtils.isEmpty(name))
				toMainView();
			else{
				UIhelper.addFragmentToStack(this, new PerfectInfoFragment());
			}
		} else {
			toLoginView();
		}
		mHandler.removeCallbacksAndMessages(null);
		// A check that the timer cut short opens no second screen when it ends.
		if (checkTask != null) {
			checkTask.cancel(true);
		}
	}

}
