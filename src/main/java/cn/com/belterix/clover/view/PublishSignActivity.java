/*
 * Keeps a live length count under the signature field. On save, it trims the text, checks its
 * length and sends it through UpdateSignTask. The saving flag blocks a second save until the task
 * reports back either way. On success the new text is written into both the host object and shared
 * preferences under key_user_status before the screen closes.
 */
package cn.com.belterix.clover.view;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.task.BaseTask;
import cn.com.belterix.clover.album.task.DefaultFeedListener;
import cn.com.belterix.clover.album.task.UpdateSignTask;
import cn.com.belterix.clover.widget.FoxToast;
import cn.com.belterix.clover.widget.HeaderView;
import cn.com.belterix.clover.widget.ViewType;

import com.ioc.annotation.ViewInject;
import com.ioc.view.FoxIocActivity;
import com.lidroid.xutils.util.LogUtils;
import com.melvirix.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Edits the signed-in user's signature (opened from the profile card with the current text as
 * "def_sign"). Saving sends it through UpdateSignTask; on success the host's status is updated,
 * so the profile card shows the new text when it resumes.
 */
public class PublishSignActivity extends FoxIocActivity {

	/** The longest signature the server takes. */
	private static final int MAX_LENGTH = 140;

	private HeaderView headerView;
	@ViewInject(id = R.id.publish_sign_content)
	private EditText etSign;
	@ViewInject(id = R.id.publish_sign_count)
	private TextView tvCount;

	private AppContext appContext;
	/**
	 * True from the start of a save until either listener clears it.
	 */
	private boolean saving;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.publish_sign);
		appContext = AppContext.getInstance();
		headerView = new HeaderView(this, ViewType.SETTINGS_SON);
		headerView.onCreate(savedInstanceState);
		headerView.setTitle(R.string.signature_label);
		TextView save = headerView.getOperateTextView();
		save.setText(R.string.save_string);
		save.setVisibility(View.VISIBLE);
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveSign();
			}
		});

		etSign.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				showCount();
			}
		});
		String defSign = getIntent().getStringExtra("def_sign");
		if (defSign != null) {
			etSign.setText(defSign);
			// Puts the cursor after the preset text so typing continues from its end.
			etSign.setSelection(etSign.getText().length());
		}
		// Called directly because, without a preset, no text change fires the watcher; the counter
		// then shows 0 of 140.
		showCount();
	}

	private void showCount() {
		// Counts the raw length, spaces included, while saving trims first; 141 characters ending
		// in a space still pass the check.
		tvCount.setText(getString(R.string.format_sign_count, etSign.getText().length(), MAX_LENGTH));
	}

	private void saveSign() {
		if (saving) {
			return;
		}
		final String sign = etSign.getText().toString().trim();
		// Only an over-long text is refused; text that trims to empty is sent as an empty
		// signature.
		if (sign.length() > MAX_LENGTH) {
			FoxToast.showWarning(this, getString(R.string.format_sign_too_long, MAX_LENGTH), Toast.LENGTH_SHORT);
			return;
		}
		saving = true;
		UpdateSignTask task = new UpdateSignTask(this);
		task.setFeedListener(new DefaultFeedListener(etSign));
		task.setTaskListener(new BaseTask.TaskListener<String>() {
			@Override
			public void onSucess(String result) {
				saving = false;
				String message = null;
				boolean success = false;
				try {
					JSONObject jo = new JSONObject(result);
					success = jo.optBoolean("success");
					// Takes message, or msg when message is absent.
					message = jo.optString("message", jo.optString("msg"));
				} catch (JSONException e) {
					LogUtils.e("update sign: " + e.getMessage());
				}
				if (success) {
					// The trimmed text is stored, not the field's raw text.
					appContext.getHost().setStatus(sign);
					AppContext.getSharedPreferenceUtils().put("key_user_status", sign);
					FoxToast.showToast(PublishSignActivity.this, R.string.publish_sign_success, Toast.LENGTH_SHORT);
					finish();
				} else {
					FoxToast.showWarning(PublishSignActivity.this,
							message == null || message.length() == 0 ? getString(R.string.fail_msg) : message,
							Toast.LENGTH_SHORT);
				}
			}

			@Override
			public void onFailed(AlbumConnectException e) {
				saving = false;
				FoxToast.showWarning(PublishSignActivity.this, R.string.ex_network_error, Toast.LENGTH_SHORT);
			}
		});
		task.execute(sign);
	}
}
