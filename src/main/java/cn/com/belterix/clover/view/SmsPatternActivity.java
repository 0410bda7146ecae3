/*
 * Takes the mobile number from the PasscodeRetrieve extra, shows it masked, and drives two
 * requests: sending a code, after which the code button counts down a minute before it can be used
 * again, and submitting the code and new password through the inherited reset. Without a number
 * both buttons stay disabled and no listeners are attached. The countdown timer is the only state
 * kept between calls; starting a new one cancels the old, and onDestroy cancels it so it stops
 * ticking once the screen is gone.
 */
package cn.com.belterix.clover.view;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.task.BaseTask;
import cn.com.belterix.clover.album.task.GetPhoneCaptchaTask;
import cn.com.belterix.clover.entity.Result;
import cn.com.belterix.clover.model.PasscodeRetrieve;

import com.ioc.annotation.ViewInject;
import com.utils.StringUtils;
import com.melvirix.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Resets the password by SMS: sends a code to the account's mobile number (GetPhoneCaptchaTask)
 * and sets the new password with that code, then goes back to the login screen.
 */
public class SmsPatternActivity extends BaseResetActivity {

	/**
	 * How long the get-code button stays disabled after a code is sent: 60 × 1000 = 60000 ms,
	 * ticking once a second.
	 */
	private static final long CODE_WAIT_MILLIS = 60 * 1000L;

	@ViewInject(id = R.id.sms_pattern_mobile)
	private TextView tvMobile;
	@ViewInject(id = R.id.sms_pattern_code)
	private EditText etCode;
	@ViewInject(id = R.id.sms_pattern_get_code)
	private Button btnGetCode;
	@ViewInject(id = R.id.sms_pattern_password)
	private EditText etPassword;
	@ViewInject(id = R.id.sms_pattern_submit)
	private Button btnSubmit;

	private String mobile;
	private CountDownTimer codeTimer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sms_pattern_layout);
		tvMsg = (TextView) findViewById(R.id.sms_pattern_msg);
		initHeader(savedInstanceState, R.string.passcode_reset_pattern_sms);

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
		// Numbers shorter than 8 characters are shown in full: three leading plus four trailing
		// digits would already cover a 7-digit number and hide nothing.
		if (mobile.length() < 8) {
			return mobile;
		}
		return mobile.substring(0, 3) + "****" + mobile.substring(mobile.length() - 4);
	}

	private void sendCode() {
		// The button is disabled before the request and enabled again only on a refused or failed
		// request; on success it stays disabled until the countdown ends.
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
				// Whole seconds by integer division, so 59500 ms left reads as 59.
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

	/** Sets the new password with the code sent to the mobile number. */
	private void reset() {
		// The code is trimmed but the password is taken as typed, so spaces in a password are
		// kept.
		String code = etCode.getText().toString().trim();
		String password = etPassword.getText().toString();
		if (StringUtils.isEmpty(code)) {
			showMessage(getString(R.string.input_auth_code));
			return;
		}
		if (StringUtils.isEmpty(password)) {
			showMessage(getString(R.string.ex_password_not_found));
			return;
		}
		// Empty fields stop before any request with a message, so the inherited reset only ever
		// gets a filled code and password.
		Map<String, Object> form = new HashMap<String, Object>();
		form.put("mobile", mobile);
		form.put("captcha", code);
		form.put("password", password);
		reset("mobile", form, btnSubmit, getString(R.string.dialog_passcode_retrieve_success));
	}

	@Override
	protected void onDestroy() {
		if (codeTimer != null) {
			codeTimer.cancel();
		}
		super.onDestroy();
	}
}
