/*
 * Shows the address from the PasscodeRetrieve extra, and on submit calls the base reset with kind
 * "email" and the address as the only form field. tvMsg is the base class's field, filled here
 * from this layout before initHeader.
 */
package cn.com.belterix.clover.view;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.com.belterix.clover.model.PasscodeRetrieve;

import com.ioc.annotation.ViewInject;
import com.utils.StringUtils;
import com.melvirix.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Resets the password by e-mail: asks the server to mail a reset link to the account's address,
 * then goes back to the login screen.
 */
public class EmailPatternActivity extends BaseResetActivity {

	@ViewInject(id = R.id.email_pattern_email)
	private TextView tvEmail;
	@ViewInject(id = R.id.email_pattern_submit)
	private Button btnSubmit;

	private String email;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.email_pattern_layout);
		tvMsg = (TextView) findViewById(R.id.email_pattern_msg);
		initHeader(savedInstanceState, R.string.passcode_reset_pattern_email);

		PasscodeRetrieve retrieve = (PasscodeRetrieve) getIntent().getSerializableExtra("PasscodeRetrieve");
		email = retrieve == null ? null : retrieve.getEmail();
		// A missing extra or an empty address leaves the screen informational only: the button is
		// disabled and no click listener is set.
		if (StringUtils.isEmpty(email)) {
			tvEmail.setText(R.string.passcode_no_setting);
			btnSubmit.setEnabled(false);
			return;
		}
		tvEmail.setText(getString(R.string.start_passcode_mail_to, email));
		btnSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendMail();
			}
		});
	}

	/** Asks for the reset link to be mailed to the address. */
	private void sendMail() {
		Map<String, Object> form = new HashMap<String, Object>();
		form.put("email", email);
		// The button and a success message naming the address are handed to reset with the form.
		reset("email", form, btnSubmit, getString(R.string.dialog_passcode_retrieve_email_success, email));
	}
}
