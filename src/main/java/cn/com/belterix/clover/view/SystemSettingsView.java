/*
 * Routes taps on the settings rows, all handled by the one onClick, to other screens or to three
 * local actions: the passcode reset, the update check and logging out. The e-mail row is refreshed
 * from shared preferences on creation and whenever ModifyMail returns. The VersionManager and the
 * logout dialog are created on first use and kept for the screen's life, and onDestroy releases
 * both. Logging out stops chat and clears the account off the UI thread, then returns to the UI
 * thread to start the login screen and tell Main to finish.
 */
package cn.com.belterix.clover.view;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.dialog.FoxConfirmDialog;
import cn.com.belterix.clover.manager.VersionManager;
import cn.com.belterix.clover.manager.app.AppService;
import cn.com.belterix.clover.model.PasscodeRetrieve;
import cn.com.belterix.clover.service.UpdateApkService;
import cn.com.belterix.clover.service.xmpp.XmppChatService;
import cn.com.belterix.clover.service.xmpp.XmppConnectTool;
import cn.com.belterix.clover.widget.AboutView;
import cn.com.belterix.clover.widget.FoxToast;
import cn.com.belterix.clover.widget.HeaderView;
import cn.com.belterix.clover.widget.ViewType;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.ioc.annotation.Inject;
import com.ioc.annotation.ViewInject;
import com.ioc.view.FoxIocActivity;
import com.lidroid.xutils.db.DbManager;
import com.lidroid.xutils.util.LogUtils;
import com.tools.HttpUtils;
import com.tools.SharedPreferenceUtils;
import com.melvirix.R;

/**
 * System settings, opened by the gear of the "Me" tab: general settings (GeneralSettingsView), the
 * e-mail address (ModifyMail), the passcode reset (ResetPatternActivity), the update check
 * (VersionManager over AppService; a new version downloads in UpdateApkService), the release notes
 * (UpdateIntroduce), the use and privacy agreement (AboutView on this layout) and logging out.
 */
public class SystemSettingsView extends FoxIocActivity implements View.OnClickListener {

	/**
	 * Request code for ModifyMail; any result with this code, whatever its resultCode, refreshes
	 * the e-mail row.
	 */
	private static final int REQUEST_MODIFY_MAIL = 1;

	private HeaderView headerView;
	@ViewInject(id = R.id.settings_general)
	private View vGeneral;
	@ViewInject(id = R.id.settings_email)
	private View vEmail;
	@ViewInject(id = R.id.settings_email_tv)
	private TextView tvEmail;
	@ViewInject(id = R.id.settings_passcode)
	private View vPasscode;
	@ViewInject(id = R.id.settings_update)
	private View vUpdate;
	@ViewInject(id = R.id.settings_version_tv)
	private TextView tvVersion;
	@ViewInject(id = R.id.settings_update_introduce)
	private View vUpdateIntroduce;
	@ViewInject(id = R.id.settings_logout)
	private View vLogout;
	@Inject
	private AppService appService;
	@Inject
	private HttpUtils httpUtils;

	private AppContext appContext;
	private AboutView aboutView;
	private VersionManager versionManager;
	private String versionName;
	private FoxConfirmDialog logoutDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_system_settings);
		appContext = AppContext.getInstance();
		headerView = new HeaderView(this, ViewType.SETTINGS_SON);
		headerView.onCreate(savedInstanceState);
		headerView.setTitle(R.string.action_settings);

		aboutView = new AboutView(this, httpUtils.getHost());
		aboutView.onCreate(savedInstanceState);

		try {
			// Falls back to an empty version name if the package cannot be found, so the version
			// row shows just its label.
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			versionName = "";
		}
		tvVersion.setText(getString(R.string.view_about_versions) + versionName);
		showEmail();

		vGeneral.setOnClickListener(this);
		vEmail.setOnClickListener(this);
		vPasscode.setOnClickListener(this);
		vUpdate.setOnClickListener(this);
		vUpdateIntroduce.setOnClickListener(this);
		vLogout.setOnClickListener(this);
	}

	/** The bound address, or the one still waiting for its confirmation. */
	private void showEmail() {
		SharedPreferenceUtils prefer = AppContext.getSharedPreferenceUtils();
		String email = prefer.getString("key_email");
		String pending = prefer.getString("confirmEmail");
		// A pending address takes precedence over the bound one, so the user sees the address
		// awaiting confirmation for as long as it stays in preferences.
		if (!TextUtils.isEmpty(pending)) {
			tvEmail.setText(getString(R.string.email_waiting_confirm) + pending);
		} else if (!TextUtils.isEmpty(email)) {
			tvEmail.setText(email);
		} else {
			tvEmail.setText(R.string.settings_email_unbound);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.settings_general:
			startActivity(new Intent(this, GeneralSettingsView.class));
			break;
		case R.id.settings_email:
			startActivityForResult(new Intent(this, ModifyMail.class), REQUEST_MODIFY_MAIL);
			break;
		case R.id.settings_passcode:
			toResetPasscode();
			break;
		case R.id.settings_update:
			checkUpdate();
			break;
		case R.id.settings_update_introduce:
			startActivity(new Intent(this, UpdateIntroduce.class));
			break;
		case R.id.settings_logout:
			showLogoutDialog();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_MODIFY_MAIL) {
			// Refreshes on every return from ModifyMail, a cancel included, since resultCode is
			// not checked.
			showEmail();
		}
	}

	/**
	 * The passcode is reset through the user's mobile number or e-mail address; without either
	 * there is no way to reset it.
	 */
	private void toResetPasscode() {
		String mobile = appContext.getUserMobile();
		String email = appContext.getUserEmail();
		// The reset is refused only when both are empty; one of the two is enough.
		if (TextUtils.isEmpty(mobile) && TextUtils.isEmpty(email)) {
			FoxToast.showWarning(this, R.string.passcode_no_setting, Toast.LENGTH_SHORT);
			return;
		}
		JsonObject ways = new JsonObject();
		ways.addProperty("mobile", mobile);
		ways.addProperty("email", email);
		// Gson maps the two properties by name onto PasscodeRetrieve; a missing mobile or e-mail
		// is added as JSON null and arrives as null.
		PasscodeRetrieve retrieve = new Gson().fromJson(ways, PasscodeRetrieve.class);
		Intent intent = new Intent(this, ResetPatternActivity.class);
		Bundle b = new Bundle();
		b.putSerializable("PasscodeRetrieve", retrieve);
		intent.putExtras(b);
		startActivity(intent);
	}

	/**
	 * Asks the server for a newer version through a VersionManager of this screen (Main keeps the
	 * shared one with its bar): it says so when this one is the latest, or offers the new one,
	 * which then downloads in UpdateApkService, as there is no download bar here.
	 */
	private void checkUpdate() {
		// Created once and reused, so repeated taps share its checking state; initDownloadData
		// gets the version name read in onCreate.
		if (versionManager == null) {
			versionManager = new VersionManager();
			versionManager.initDownloadData(versionName, appService, this, httpUtils.getHost());
			versionManager.setShowVersionToast(true);
		}
		// A running UpdateApkService means a download is already under way, so only a toast is
		// shown; a check already in progress makes the tap do nothing.
		if (versionManager.isServiceRun(UpdateApkService.class.getName())) {
			FoxToast.showToast(this, R.string.settings_update_downloading, Toast.LENGTH_SHORT);
			return;
		}
		if (versionManager.isChecking()) {
			return;
		}
		versionManager.checkUpdate();
	}

	private void showLogoutDialog() {
		// Built once; the negative button only hides it so it can be shown again, while the
		// positive button dismisses it before logging out.
		if (logoutDialog == null) {
			logoutDialog = new FoxConfirmDialog(this, R.string.sys_exit_title, R.string.exit_dialog_content);
			logoutDialog.setOnPositiveButtonClickListener(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					logoutDialog.dismiss();
					logout();
				}
			}).setOnNegativeButtonClickListener(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					logoutDialog.hide();
				}
			}).setPositiveButtonText(R.string.confirm).setNegativeButtonText(R.string.cancel);
		}
		logoutDialog.show();
	}

	/**
	 * Logs out the way Main's relogin does: the message service stops, the chat connection
	 * closes, the account and its data are removed; then the login screen replaces every screen
	 * and Main is told to finish.
	 */
	private void logout() {
		// The user name is read before the account is removed, so it can still be passed to the
		// login screen as key_username.
		final String userName = AppContext.getSharedPreferenceUtils().getString("key_username");
		appContext.stopService(new Intent(this, XmppChatService.class));
		// Disabling the row keeps a second tap from starting a second logout while the background
		// work runs.
		vLogout.setEnabled(false);
		appContext.getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				// Closing the connection and clearing the database run on the app executor, off
				// the UI thread; a failure while clearing is logged and the logout carries on.
				XmppConnectTool.getInstance(appContext).closeConnection();
				try {
					DbManager.clearCurUserRecord(appContext, appContext.getHost().getId());
					appContext.removeDefaultAccount();
				} catch (Exception e) {
					LogUtils.e("logout", e);
				}
				// Context data is cleared whether or not removing the account succeeded.
				appContext.clearAllContextData();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Intent login = new Intent(SystemSettingsView.this, LoginView.class);
						login.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						login.putExtra("key_username", userName);
						startActivity(login);
						Intent finishMain = new Intent("action.main.logout");
						// setPackage keeps the broadcast within this app.
						finishMain.setPackage(getPackageName());
						sendBroadcast(finishMain);
						finish();
					}
				});
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Both are created only on demand, so each is checked for null.
		if (versionManager != null) {
			versionManager.OnDestory();
		}
		if (logoutDialog != null) {
			logoutDialog.dismiss();
		}
		super.onDestroy();
	}
}
