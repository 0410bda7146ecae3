package cn.com.belterix.clover.view;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.task.BaseTask;
import cn.com.belterix.clover.album.task.GetPhoneCaptchaTask;
import cn.com.belterix.clover.dialog.FoxConfirmDialog;
import cn.com.belterix.clover.entity.Result;
import cn.com.belterix.clover.model.PasscodeRetrieve;
import cn.com.belterix.clover.widget.HeaderView;
import cn.com.belterix.exception.HttpException;

import com.ioc.annotation.Inject;
import com.ioc.annotation.ViewInject;
import com.ioc.view.FoxIocActivity;
import com.tools.HttpUtils;
import com.utils.StringUtils;
import com.melvirix.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Resets the password by SMS: sends a code to the account's mobile number (GetPhoneCaptchaTask)
 * and sets the new password with that code, then goes back to the login screen.
 */
public class SmsPatternActivity extends FoxIocActivity {

	private static final long CODE_WAIT_MILLIS = 60 * 1000L;

	@Inject
	private HttpUtils httpUtils;

	@ViewInject(id = R.id.sms_pattern_mobile)
	private TextView tvMobile;
	@ViewInject(id = R.id.sms_pattern_code)
	private EditText etCode;
	@ViewInject(id = R.id.sms_pattern_get_code)
	private Button btnGetCode;
	@ViewInject(id = R.id.sms_pattern_password)
	private EditText etPassword;
	@ViewInject(id = R.id.sms_pattern_msg)
	private TextView tvMsg;
	@ViewInject(id = R.id.sms_pattern_submit)
	private Button btnSubmit;

	private HeaderView headerView;
	private String mobile;
	private CountDownTimer codeTimer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sms_pattern_layout);
		headerView = new HeaderView(this);
		headerView.onCreate(savedInstanceState);
		headerView.getRivPlus().setVisibility(View.GONE);
		headerView.setTitle(R.string.passcode_reset_pattern_sms);

		PasscodeRetrieve retrieve = (PasscodeRetrieve) getIntent().getSerializableExtra("PasscodeRetrieve");
		mobile = retrieve == null ? null : retrieve.getMobile();
		if (StringUtils.isEmpty(mobile)) {
			tvMobile.setText(R.string.passcode_mobile_empty_def);
			btnGetCode.setEnabled(false);
			btnSubmit.setEnabled(false);
			return;
		}
		tvMobile.setText(getString(R.string.start_passcode_sms_to, maskMobile(mobile)));
		btnGetCode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendCode();
			}
		});
		btnSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reset();
			}
		});
	}

	/** 13800000001 is shown as 138****0001. */
	private static String maskMobile(String mobile) {
		if (mobile.length() < 8) {
			return mobile;
		}
		return mobile.substring(0, 3) + "****" + mobile.substring(mobile.length() - 4);
	}

	private void showMessage(String msg) {
		if (StringUtils.isEmpty(msg)) {
			tvMsg.setVisibility(View.GONE);
		} else {
			tvMsg.setText(msg);
			tvMsg.setVisibility(View.VISIBLE);
		}
	}

	private void sendCode() {
		btnGetCode.setEnabled(false);
		GetPhoneCaptchaTask task = new GetPhoneCaptchaTask(this);
		task.setTaskListener(new BaseTask.TaskListener<Result>() {
			@Override
			public void onSucess(Result result) {
				if (!result.isSuccess()) {
					btnGetCode.setEnabled(true);
					showMessage(result.getMessage());
					return;
				}
				showMessage(null);
				startCountDown();
			}

			@Override
			public void onFailed(AlbumConnectException e) {
				btnGetCode.setEnabled(true);
				showMessage(e.getMessage());
			}
		});
		task.execute(mobile);
	}

	private void startCountDown() {
		if (codeTimer != null) {
			codeTimer.cancel();
		}
		codeTimer = new CountDownTimer(CODE_WAIT_MILLIS, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				btnGetCode.setText(getString(R.string.start_regist_captcha_wait, millisUntilFinished / 1000));
			}

			@Override
			public void onFinish() {
				btnGetCode.setEnabled(true);
				btnGetCode.setText(R.string.re_get_sms_code);
			}
		};
		codeTimer.start();
	}

	/**
	 * POST {base}/passcode/reset/mobile with mobile, captcha and password; the reply is
	 * {success, message}.
	 */
	private void reset() {
		final String code = etCode.getText().toString().trim();
		final String password = etPassword.getText().toString();
		if (StringUtils.isEmpty(code)) {
			showMessage(getString(R.string.input_auth_code));
			return;
		}
		if (StringUtils.isEmpty(password)) {
			showMessage(getString(R.string.ex_password_not_found));
			return;
		}
		showMessage(null);
		btnSubmit.setEnabled(false);
		BaseTask<Void, Boolean> task = new BaseTask<Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				Map<String, Object> form = new HashMap<String, Object>();
				form.put("mobile", mobile);
				form.put("captcha", code);
				form.put("password", password);
				try {
					JSONObject reply = new JSONObject(httpUtils.httpPostForString(AppContext.getInstance(),
							httpUtils.getHost() + "services/lexin/passcode/reset/mobile", form, null));
					if (reply.optBoolean("success")) {
						return true;
					}
					String message = reply.optString("message", reply.optString("msg"));
					publishProgress(new AlbumConnectException(StringUtils.isEmpty(message)
							? getString(R.string.dialog_passcode_retrieve_fail) : message));
				} catch (HttpException e) {
					publishProgress(new AlbumConnectException(e.getMessage()));
				} catch (JSONException e) {
					publishProgress(new AlbumConnectException(getString(R.string.dialog_passcode_retrieve_fail)));
				}
				return null;
			}
		};
		task.setTaskListener(new BaseTask.TaskListener<Boolean>() {
			@Override
			public void onSucess(Boolean result) {
				showDoneDialog();
			}

			@Override
			public void onFailed(AlbumConnectException e) {
				btnSubmit.setEnabled(true);
				showMessage(e.getMessage());
			}
		});
		task.execute();
	}

	private void showDoneDialog() {
		FoxConfirmDialog dialog = new FoxConfirmDialog(this, R.string.notice_msg, R.string.dialog_passcode_retrieve_success);
		dialog.setDismissDisable();
		dialog.setOnPositiveButtonClickListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				d.dismiss();
				toLogin();
			}
		}).setPositiveButtonText(R.string.dialog_passcode_retrieve_success_btn);
		dialog.show();
	}

	private void toLogin() {
		Intent intent = new Intent(this, LoginView.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	@Override
	protected void onDestroy() {
		if (codeTimer != null) {
			codeTimer.cancel();
		}
		super.onDestroy();
	}
}
