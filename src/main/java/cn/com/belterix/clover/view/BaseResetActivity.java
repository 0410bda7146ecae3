/*
 * Posts a password reset form and reports the outcome. The submit button stays disabled while the
 * request runs and is re-enabled only on failure, next to the server's message. On success a
 * notice with the caller's text is shown, and its button returns to the login screen and closes
 * this one.
 */
package cn.com.belterix.clover.view;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;

import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.task.BaseTask;
import cn.com.belterix.clover.dialog.FoxConfirmDialog;

import com.melvirix.R;

import java.util.Map;

/**
 * Base of the password reset screens: posts the reset and, once it is accepted, says so and goes
 * back to the login screen.
 */
public class BaseResetActivity extends BaseHeaderActivity {

	/**
	 * POST {base}/passcode/reset/{pattern} with form; the reply is {success, message}. done is the
	 * text shown when it succeeded.
	 */
	protected void reset(String pattern, Map<String, Object> form, final Button btnSubmit, final String done) {
		showMessage(null);
		// Disabling the button before the task starts blocks a second submit while the first is in
		// flight; a success leaves the screen, so only onFailed turns it back on.
		btnSubmit.setEnabled(false);
		// The string resource is the fallback failure message handed to postTask; the error text
		// shown in onFailed comes from the exception.
		BaseTask<Void, String> task = postTask("passcode/reset/" + pattern, form, R.string.dialog_passcode_retrieve_fail);
		task.setTaskListener(new BaseTask.TaskListener<String>() {
			@Override
			public void onSucess(String message) {
				showDoneDialog(done);
			}

			@Override
			public void onFailed(AlbumConnectException e) {
				btnSubmit.setEnabled(true);
				showMessage(e.getMessage());
			}
		});
		task.execute();
	}

	private void showDoneDialog(String done) {
		FoxConfirmDialog dialog = new FoxConfirmDialog(this, getString(R.string.notice_msg), done);
		dialog.setDismissDisable();
		dialog.setOnPositiveButtonClickListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				d.dismiss();
				Intent intent = new Intent(BaseResetActivity.this, LoginView.class);
				// CLEAR_TOP removes every activity above an existing LoginView in the back stack;
				// the finish() below also closes this screen when no LoginView was there.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			}
		}).setPositiveButtonText(R.string.dialog_passcode_retrieve_success_btn);
		dialog.show();
	}
}
