package cn.com.belterix.clover.view;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.task.BaseTask;
import cn.com.belterix.clover.dialog.FoxConfirmDialog;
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
 * Resets the password by e-mail: asks the server to mail a reset link to the account's address,
 * then goes back to the login screen.
 */
public class EmailPatternActivity extends FoxIocActivity {

	@Inject
	private HttpUtils httpUtils;

	@ViewInject(id = R.id.email_pattern_email)
	private TextView tvEmail;
	@ViewInject(id = R.id.email_pattern_msg)
	private TextView tvMsg;
	@ViewInject(id = R.id.email_pattern_submit)
	private Button btnSubmit;

	private HeaderView headerView;
	private String email;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.email_pattern_layout);
		headerView = new HeaderView(this);
		headerView.onCreate(savedInstanceState);
		headerView.getRivPlus().setVisibility(View.GONE);
		headerView.setTitle(R.string.passcode_reset_pattern_email);

		PasscodeRetrieve retrieve = (PasscodeRetrieve) getIntent().getSerializableExtra("PasscodeRetrieve");
		email = retrieve == null ? null : retrieve.getEmail();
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

	private void showMessage(String msg) {
		if (StringUtils.isEmpty(msg)) {
			tvMsg.setVisibility(View.GONE);
		} else {
			tvMsg.setText(msg);
			tvMsg.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * POST {base}/passcode/reset/email with the address; the reply is {success, message}.
	 */
	private void sendMail() {
		showMessage(null);
		btnSubmit.setEnabled(false);
		BaseTask<Void, Boolean> task = new BaseTask<Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				Map<String, Object> form = new HashMap<String, Object>();
				form.put("email", email);
				try {
					JSONObject reply = new JSONObject(httpUtils.httpPostForString(AppContext.getInstance(),
							httpUtils.getHost() + "services/lexin/passcode/reset/email", form, null));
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
		FoxConfirmDialog dialog = new FoxConfirmDialog(this, getString(R.string.notice_msg),
				getString(R.string.dialog_passcode_retrieve_email_success, email));
		dialog.setDismissDisable();
		dialog.setOnPositiveButtonClickListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				d.dismiss();
				Intent intent = new Intent(EmailPatternActivity.this, LoginView.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			}
		}).setPositiveButtonText(R.string.dialog_passcode_retrieve_success_btn);
		dialog.show();
	}
}
