/*
 * Holds two panels in one layout, login and registration, which showRegistPanel toggles, plus a
 * message line that every step writes through showMessage. A login reads the two fields, runs the
 * account check task and, on acceptance, calls toNextView, which also records a first login on
 * this device. A password reset asks a server endpoint for reset ways on a background task, falls
 * back to stored contact data, and opens ResetPatternActivity. Registration chains two validation
 * tasks and RegistAccountTask through ValidateListener. A CountDownTimer throttles the SMS code
 * button and is cancelled in onDestroy.
 */
package cn.com.belterix.clover.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.task.BaseTask;
import cn.com.belterix.clover.album.task.CheckAccountTask;
import cn.com.belterix.clover.album.task.GetPhoneCaptchaTask;
import cn.com.belterix.clover.album.task.RegistAccountTask;
import cn.com.belterix.clover.album.task.RegisterValidateTask;
import cn.com.belterix.clover.album.tools.TaskFactory;
import cn.com.belterix.clover.album.tools.UIhelper;
import cn.com.belterix.clover.common.SettingManager;
import cn.com.belterix.clover.entity.Result;
import cn.com.belterix.clover.manager.dto.ContactDTO;
import cn.com.belterix.clover.model.PasscodeRetrieve;
import cn.com.belterix.clover.view.fragment.PerfectInfoFragment;
import cn.com.belterix.clover.widget.CopyPopuWindow;
import cn.com.belterix.clover.widget.FoxToast;
import cn.com.belterix.exception.HttpException;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.ioc.annotation.Inject;
import com.ioc.annotation.ViewInject;
import com.ioc.view.FoxIocActivity;
import com.lidroid.xutils.util.LogUtils;
import com.tools.HttpUtils;
import com.utils.StringUtils;
import com.melvirix.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Login screen. It logs in through CheckAccountTask (ContactService.login, the path AppStart
 * uses), says why the user was sent here (stored password refused, account conflict, e-mail
 * change, removal), registers new accounts and starts the password reset. After a login or a
 * registration it follows AppStart's rule: Main when the school id and the name are set,
 * otherwise PerfectInfoFragment in this screen's fragment_container.
 */
public class LoginView extends FoxIocActivity {

	public static final String TAG = "Clover-LoginView";
	/**
	 * Sixty seconds: how long the get-code button stays disabled after a code is sent.
	 */
	private static final long CAPTCHA_WAIT_MILLIS = 60 * 1000L;

	@Inject
	private HttpUtils httpUtils;

	@ViewInject(id = R.id.view_login_root)
	private View vRoot;
	@ViewInject(id = R.id.view_login_msg)
	private TextView tvMsg;
	@ViewInject(id = R.id.view_login_panel)
	private View vLoginPanel;
	@ViewInject(id = R.id.view_login_username)
	private EditText etUsername;
	@ViewInject(id = R.id.view_login_password)
	private EditText etPassword;
	@ViewInject(id = R.id.view_login_submit)
	private Button btnLogin;
	@ViewInject(id = R.id.view_login_forgot)
	private TextView tvForgot;
	@ViewInject(id = R.id.view_login_regist)
	private TextView tvRegist;
	@ViewInject(id = R.id.view_regist_panel)
	private View vRegistPanel;
	@ViewInject(id = R.id.view_regist_username)
	private EditText etRegUsername;
	@ViewInject(id = R.id.view_regist_password)
	private EditText etRegPassword;
	@ViewInject(id = R.id.view_regist_mobile)
	private EditText etRegMobile;
	@ViewInject(id = R.id.view_regist_captcha)
	private EditText etRegCaptcha;
	@ViewInject(id = R.id.view_regist_get_captcha)
	private Button btnGetCaptcha;
	@ViewInject(id = R.id.view_regist_submit)
	private Button btnRegist;
	@ViewInject(id = R.id.view_regist_back)
	private TextView tvRegistBack;

	/**
	 * appContext and setting are fetched in onCreate before readExtras or any listener uses them.
	 */
	private AppContext appContext;
	private SettingManager setting;
	/**
	 * Only one countdown runs at a time: a new one cancels the old, and onDestroy cancels the
	 * last.
	 */
	private CountDownTimer captchaTimer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showTitleBar = false;
		setContentView(R.layout.view_login);
		appContext = (AppContext) getApplication();
		setting = appContext.getSettingManager();

		// readExtras reads setting, so it must run after setting is fetched.
		readExtras(getIntent());

		btnLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				login();
			}
		});
		tvForgot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPasscodePopup();
			}
		});
		tvRegist.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When the stored setting says registration is closed, the request is refused up
				// front and the panel never opens.
				if (!setting.isOpenReg()) {
					showMessage(getString(R.string.not_open_regist));
					return;
				}
				showRegistPanel(true);
			}
		});
		tvRegistBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showRegistPanel(false);
			}
		});
		btnGetCaptcha.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestCaptcha();
			}
		});
		btnRegist.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				regist();
			}
		});
	}

	/**
	 * Fills the user name (and a password when one is passed) and shows why the user was sent
	 * back: the relogin action (stored password refused), an account conflict, an e-mail change
	 * or a removal with the sender's message.
	 */
	private void readExtras(Intent intent) {
		// The user name from the intent wins; the stored one is used only when the intent has
		// none.
		String username = intent.getStringExtra("key_username");
		if (StringUtils.isEmpty(username)) {
			username = setting.getString("key_username");
		}
		if (!StringUtils.isEmpty(username)) {
			etUsername.setText(username);
		}
		String password = intent.getStringExtra("key_password");
		if (!StringUtils.isEmpty(password)) {
			etPassword.setText(password);
		}

		String reason = null;
		// Reasons are tried in a fixed order and only the first that applies is shown; when none
		// applies, showMessage(null) hides the line.
		if ("cn.com.belterix.Settings.ACCOUNT_RELOGIN".equals(intent.getAction())) {
			reason = getString(R.string.relogin_dialog_content);
		} else if (intent.getBooleanExtra("xmpp-conflict", false)) {
			reason = getString(R.string.start_login_conflict);
		} else if (intent.getBooleanExtra("xmpp-mail-change", false)) {
			reason = getString(R.string.start_login_mail_change);
		} else if (intent.getBooleanExtra("xmpp-user-removed", false)) {
			reason = intent.getStringExtra("msg");
			if (StringUtils.isEmpty(reason)) {
				reason = getString(R.string.warm_been_removed);
			}
		}
		showMessage(reason);
	}

	private void showMessage(String msg) {
		// Null and empty text both hide the line, so callers clear it with showMessage(null).
		if (StringUtils.isEmpty(msg)) {
			tvMsg.setText("");
			tvMsg.setVisibility(View.GONE);
		} else {
			tvMsg.setText(msg);
			tvMsg.setVisibility(View.VISIBLE);
		}
	}

	private void login() {
		String username = etUsername.getText().toString().trim();
		// Unlike the user name, the password is not trimmed, so leading or trailing spaces are
		// sent as typed.
		String password = etPassword.getText().toString();
		if (StringUtils.isEmpty(username)) {
			showMessage(getString(R.string.ex_username_not_found));
			return;
		}
		if (StringUtils.isEmpty(password)) {
			showMessage(getString(R.string.ex_password_not_found));
			return;
		}
		showMessage(null);
		// The button is disabled while the task runs, which blocks a second login; both callbacks
		// re-enable it.
		setLoginBusy(true);
		CheckAccountTask task = (CheckAccountTask) TaskFactory.getTaskInstance(this, TaskFactory.CHECK_ACCOUNT);
		task.setTaskListener(new BaseTask.TaskListener<Boolean>() {
			@Override
			public void onSucess(Boolean accepted) {
				setLoginBusy(false);
				// A false result shows the bad-credentials message; an exception arrives in
				// onFailed and shows its own text, or the generic login failure text when it has
				// none.
				if (accepted) {
					toNextView();
				} else {
					showMessage(getString(R.string.ex_login_failed_username_or_password_invalide));
				}
			}

			@Override
			public void onFailed(AlbumConnectException e) {
				setLoginBusy(false);
				showMessage(StringUtils.isEmpty(e.getMessage()) ? getString(R.string.login_fail) : e.getMessage());
			}
		});
		task.execute(username, password);
	}

	private void setLoginBusy(boolean busy) {
		btnLogin.setEnabled(!busy);
		btnLogin.setText(busy ? R.string.login_progress : R.string.login_in);
	}

	/**
	 * AppStart's rule: Main when a valid school id and a name are stored, otherwise the profile
	 * completion on top of this screen.
	 */
	private void toNextView() {
		String userId = setting.getString("key_user_id");
		if (setting.getString("loginName_" + userId) == null) {
			// this user's first login on this device: Main shows the guide once
			setting.putConfig(userId + SettingManager.SHOW_GUIDE_KEY_SUFFIX, true);
			setting.saveLoginName(userId, setting.getString("key_username"));
		}
		String name = setting.getString("key_name");
		// Main needs both a school id that verfySchoolId accepts and a non-empty name. When either
		// is missing, PerfectInfoFragment is pushed and this screen stays beneath it.
		String schoolId = setting.getString("key_user_school_id", "-1");
		if (StringUtils.verfySchoolId(schoolId) && !TextUtils.isEmpty(name)) {
			startActivity(new Intent(this, Main.class));
			// finish removes the login screen, so going back from Main does not return here.
			finish();
		} else {
			UIhelper.addFragmentToStack(this, new PerfectInfoFragment());
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is handled in order: the profile fragment asks about logging out, an open
		// registration panel closes back to login, and otherwise the default handling applies.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Fragment f = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
			if (f instanceof PerfectInfoFragment) {
				((PerfectInfoFragment) f).showLogoutDialog();
				return true;
			}
			if (vRegistPanel.getVisibility() == View.VISIBLE) {
				showRegistPanel(false);
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	// ---- forgotten password -------------------------------------------------------------------

	private void showPasscodePopup() {
		// A reset needs a user name, so the popup opens only when the login field holds one.
		final String username = etUsername.getText().toString().trim();
		if (StringUtils.isEmpty(username)) {
			showMessage(getString(R.string.ex_username_not_found));
			return;
		}
		final CopyPopuWindow popup = new CopyPopuWindow(this, vRoot);
		popup.setTvText(username);
		popup.setTvOnClickListener(null);
		popup.getPasscodeResetText().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The popup closes before the request, so it is not left over the screen while the
				// task runs.
				popup.dismiss();
				retrievePasscode(username);
			}
		});
		popup.show();
	}

	/**
	 * Asks the server how the account's password can be reset (its mobile number and e-mail).
	 * When the server cannot be asked, the contact stored at this account's last login on this
	 * device is used. Then ResetPatternActivity offers the ways found.
	 */
	private void retrievePasscode(final String username) {
		BaseTask<Void, PasscodeRetrieve> task = new BaseTask<Void, PasscodeRetrieve>() {
			@Override
			protected PasscodeRetrieve doInBackground(Void... params) {
				Gson gson = new Gson();
				String serverMessage = null;
				try {
					Map<String, Object> query = new HashMap<String, Object>();
					query.put("username", StringUtils.encodeURL(username));
					// The user name is URL-encoded into the query of the retrieve endpoint on the
					// configured host.
					String url = httpUtils.formatUrl(httpUtils.getHost() + "services/lexin/passcode/retrieve", query);
					String json = httpUtils.httpGetForString(appContext, url);
					JsonObject reply = gson.fromJson(json, JsonObject.class);
					// One parsed JsonObject is read twice: once as PasscodeRetrieve for the reset
					// ways, and once as raw JSON for a possible message.
					PasscodeRetrieve retrieve = gson.fromJson(reply, PasscodeRetrieve.class);
					// A reply is used only when it has a mobile number or an e-mail; otherwise its
					// message, if any, becomes the failure text.
					if (hasWay(retrieve)) {
						return retrieve;
					}
					if (reply.has("message") && !reply.get("message").isJsonNull()) {
						serverMessage = reply.get("message").getAsString();
					}
				} catch (HttpException e) {
					LogUtils.e("passcode retrieve: " + e.getMessage());
					PasscodeRetrieve stored = storedRetrieve(username, gson);
					if (hasWay(stored)) {
						return stored;
					}
				} catch (JsonSyntaxException e) {
					LogUtils.e("passcode retrieve: " + e.getMessage());
				} catch (RuntimeException e) {
					LogUtils.e("passcode retrieve: " + e.getMessage());
				}
				// The failure text is the server's message when one came, otherwise the
				// passcode_no_setting string, and null is returned as the result.
				publishProgress(new AlbumConnectException(StringUtils.isEmpty(serverMessage)
						? getString(R.string.passcode_no_setting) : serverMessage));
				return null;
			}
		};
		task.setTaskListener(new BaseTask.TaskListener<PasscodeRetrieve>() {
			@Override
			public void onSucess(PasscodeRetrieve retrieve) {
				Intent intent = new Intent(LoginView.this, ResetPatternActivity.class);
				Bundle b = new Bundle();
				b.putSerializable("PasscodeRetrieve", retrieve);
				intent.putExtras(b);
				startActivity(intent);
			}

			@Override
			public void onFailed(AlbumConnectException e) {
				showMessage(e.getMessage());
			}
		});
		task.execute();
	}

	/**
	 * Null, or an empty mobile number and an empty e-mail together, means there is no way to
	 * reset; either one alone is enough.
	 */
	private static boolean hasWay(PasscodeRetrieve retrieve) {
		return retrieve != null
				&& (!StringUtils.isEmpty(retrieve.getMobile()) || !StringUtils.isEmpty(retrieve.getEmail()));
	}

	/**
	 * The mobile number and e-mail saved by the last login of this account, or null for another
	 * account.
	 */
	private PasscodeRetrieve storedRetrieve(String username, Gson gson) {
		// The fallback applies only when the typed name matches the stored user name or account
		// name, so another account never gets this device's contact data.
		if (!username.equals(setting.getString("key_username"))
				&& !username.equals(setting.getString("key_account_name"))) {
			return null;
		}
		// A JsonObject is built so that Gson fills PasscodeRetrieve through the same mapping it
		// uses for a server reply.
		JsonObject o = new JsonObject();
		o.addProperty("mobile", setting.getString("key_mobile"));
		o.addProperty("email", setting.getString("key_email"));
		return gson.fromJson(o, PasscodeRetrieve.class);
	}

	// ---- registration -------------------------------------------------------------------------

	private void showRegistPanel(boolean show) {
		// Switching panels clears any message left over from the other panel.
		showMessage(null);
		vRegistPanel.setVisibility(show ? View.VISIBLE : View.GONE);
		vLoginPanel.setVisibility(show ? View.GONE : View.VISIBLE);
	}

	private void requestCaptcha() {
		String mobile = etRegMobile.getText().toString().trim();
		if (StringUtils.isEmpty(mobile)) {
			showMessage(getString(R.string.start_regist_mobile_empty));
			return;
		}
		// The button stays disabled from the request through the countdown; it is re-enabled on a
		// refusal, a failure, or when the countdown ends.
		btnGetCaptcha.setEnabled(false);
		GetPhoneCaptchaTask task = new GetPhoneCaptchaTask(this);
		task.setTaskListener(new BaseTask.TaskListener<Result>() {
			@Override
			public void onSucess(Result result) {
				if (result.isSuccess()) {
					showMessage(null);
					FoxToast.showToast(LoginView.this, R.string.start_regist_captcha_sent, Toast.LENGTH_SHORT);
					startCaptchaCountDown();
				} else {
					btnGetCaptcha.setEnabled(true);
					showMessage(result.getMessage());
				}
			}

			@Override
			public void onFailed(AlbumConnectException e) {
				btnGetCaptcha.setEnabled(true);
				showMessage(e.getMessage());
			}
		});
		task.execute(mobile);
	}

	private void startCaptchaCountDown() {
		if (captchaTimer != null) {
			captchaTimer.cancel();
		}
		// The timer ticks every second. For example, with 59500 ms left the label shows 59,
		// because integer division drops the fraction.
		captchaTimer = new CountDownTimer(CAPTCHA_WAIT_MILLIS, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				btnGetCaptcha.setText(getString(R.string.start_regist_captcha_wait, millisUntilFinished / 1000));
			}

			@Override
			public void onFinish() {
				btnGetCaptcha.setEnabled(true);
				btnGetCaptcha.setText(R.string.re_get_sms_code);
			}
		};
		captchaTimer.start();
	}

	/**
	 * Checks the user name, then (when a mobile number is given) the number with its SMS code,
	 * then registers; each step says why it stopped.
	 */
	private void regist() {
		final String username = etRegUsername.getText().toString().trim();
		final String password = etRegPassword.getText().toString();
		final String mobile = etRegMobile.getText().toString().trim();
		final String captcha = etRegCaptcha.getText().toString().trim();
		if (StringUtils.isEmpty(username)) {
			showMessage(getString(R.string.ex_username_not_found));
			return;
		}
		if (StringUtils.isEmpty(password)) {
			showMessage(getString(R.string.ex_password_not_found));
			return;
		}
		// A mobile number without its SMS code stops here; when no mobile number is given, no code
		// is needed.
		if (!StringUtils.isEmpty(mobile) && StringUtils.isEmpty(captcha)) {
			showMessage(getString(R.string.input_auth_code));
			return;
		}
		showMessage(null);
		// The button stays disabled for the whole chain, and every failure path in
		// ValidateListener and registAccount re-enables it.
		btnRegist.setEnabled(false);
		RegisterValidateTask task = new RegisterValidateTask(this);
		task.setTaskListener(new ValidateListener() {
			@Override
			void onValid() {
				// With no mobile number, the mobile check is skipped and the account is registered
				// with an empty mobile string.
				if (StringUtils.isEmpty(mobile)) {
					registAccount(mobile, username, password);
					return;
				}
				RegisterValidateTask mobileTask = new RegisterValidateTask(LoginView.this);
				mobileTask.setTaskListener(new ValidateListener() {
					@Override
					void onValid() {
						registAccount(mobile, username, password);
					}
				});
				// This second check starts only after the user name has passed, so the chain stops
				// at the first failing step.
				mobileTask.execute(RegisterValidateTask.VALIDATE_MOBILE, mobile, captcha);
			}
		});
		task.execute(RegisterValidateTask.VALIDATE_USER_NAME, username);
	}

	/**
	 * A check that stops the registration with the server's message when it fails.
	 */
	private abstract class ValidateListener implements BaseTask.TaskListener<Result> {

		abstract void onValid();

		@Override
		public void onSucess(Result result) {
			// A Result that arrives but is not a success stops the chain with its message, just as
			// a connection failure does.
			if (result.isSuccess()) {
				onValid();
			} else {
				btnRegist.setEnabled(true);
				showMessage(result.getMessage());
			}
		}

		@Override
		public void onFailed(AlbumConnectException e) {
			btnRegist.setEnabled(true);
			showMessage(e.getMessage());
		}
	}

	private void registAccount(String mobile, String username, String password) {
		RegistAccountTask task = new RegistAccountTask();
		task.setTaskListener(new BaseTask.TaskListener<ContactDTO>() {
			@Override
			public void onSucess(ContactDTO dto) {
				// The button is re-enabled on every outcome, because the chain ends here.
				btnRegist.setEnabled(true);
				if (dto.isSuccess()) {
					FoxToast.showToast(LoginView.this, R.string.account_regist_success, Toast.LENGTH_SHORT);
					// On success the login panel is restored, and toNextView then decides between
					// Main and the profile fragment.
					showRegistPanel(false);
					toNextView();
				} else {
					showMessage(StringUtils.isEmpty(dto.getMessage()) ? getString(R.string.start_regist_fail) : dto.getMessage());
				}
			}

			@Override
			public void onFailed(AlbumConnectException e) {
				btnRegist.setEnabled(true);
				showMessage(StringUtils.isEmpty(e.getMessage()) ? getString(R.string.start_regist_fail) : e.getMessage());
			}
		});
		task.execute(mobile, username, password);
	}

	@Override
	protected void onDestroy() {
		// Cancelling the timer stops its ticks from touching the button after the screen is gone.
		if (captchaTimer != null) {
			captchaTimer.cancel();
		}
		super.onDestroy();
	}
}
