/*
 * Lets the user bind or change the account email. initView reads the stored "key_email" and the
 * pending "confirmEmail" preferences. A stored email locks the field and switches the header
 * button to modify mode, where the new address is typed into a confirmation dialog instead of the
 * field. Both paths end in reSetEmail, which posts the address to the server on a background task.
 * On success the address is saved as pending, returned to the caller as the "email" extra, and the
 * activity finishes.
 */
package cn.com.belterix.clover.view;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.task.BaseTask;
import cn.com.belterix.clover.album.task.DefaultFeedListener;
import cn.com.belterix.clover.dialog.FoxConfirmDialog;
import cn.com.belterix.clover.widget.FoxToast;
import cn.com.belterix.clover.widget.HeaderView;

import com.ioc.annotation.Inject;
import com.ioc.annotation.ViewInject;
import com.ioc.view.FoxIocActivity;
import com.tools.HttpUtils;
import com.tools.SharedPreferenceUtils;
import com.utils.StringUtils;
import com.melvirix.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ModifyMail extends FoxIocActivity implements View.OnClickListener{

	HeaderView header;
	AppContext appContext;
	@ViewInject(id = R.id.id_confirm_layout)
	View confirmView;
	@ViewInject(id = R.id.id_confirm_mailbox)
	TextView newEdit;
	@ViewInject(id = R.id.et_email)
	EditText orgiEdit;
	SharedPreferenceUtils prefer;
	/**
	 * True once a stored email exists; from then on the header button opens the rename dialog
	 * instead of submitting the field.
	 */
	private boolean isModify;
	/**
	 * Address saved by an earlier successful request that is still awaiting confirmation; when
	 * present it is shown in confirmView.
	 */
	String needConfirmMail;
	@Inject
	private HttpUtils httpUtils;
	/**
	 * Address sent by reSetEmail. It is set from the field or the dialog just before the request
	 * and read again in the success listener.
	 */
	private String newEmail;
	private FoxConfirmDialog renameEmailDialog;
	/**
	 * Dialog edit text, fetched again on every showRenameEmailDialog call because the dialog can
	 * be rebuilt after a cancel.
	 */
	EditText et;
	
	
	public ModifyMail() {
		isModify = false;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_modify_email);
		appContext = AppContext.getInstance();
		header = new HeaderView(this);
		header.onCreate(savedInstanceState);
		header.setTitle(R.string.set_the_mail);
		header.getOperateTextView().setText(R.string.save_string);
		header.getOperateTextView().setVisibility(View.VISIBLE);
		
		header.getOperateTextView().setOnClickListener(this);
		initView();
	}

	private void initView() {
		
		prefer = AppContext.getSharedPreferenceUtils();
		needConfirmMail = prefer.getString("confirmEmail");
		
		if(!TextUtils.isEmpty(needConfirmMail)){
			confirmView.setVisibility(View.VISIBLE);
			newEdit.setText(needConfirmMail);
		}else {
			confirmView.setVisibility(View.GONE);
		}
		
		String email = prefer.getString("key_email");
		if(!TextUtils.isEmpty(email)){
			orgiEdit.setText(email);
			header.getOperateTextView().setText(R.string.modify);
			isModify = true;
			orgiEdit.setEnabled(false);
			
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.widget_header_tweet_text_operate:
			if(isModify){
				showRenameEmailDialog();
			}else{
				// In bind mode the trimmed field text is checked first; an invalid address only
				// shows a warning and sends nothing.
				newEmail = orgiEdit.getText().toString().trim();
				if (!StringUtils.isEmail(newEmail)) {
					FoxToast.showWarning(this, R.string.warn_email_invalid_input, Toast.LENGTH_SHORT);
				} else {
					reSetEmail();
				}
			}
			break;
		default:
			break;
		}
	}
	
	private void showRenameEmailDialog() {
		// The dialog is built once and reused. Its cancel listener clears this field, so the next
		// call builds a fresh dialog with a recomputed title.
		if (renameEmailDialog == null) {
			String mEmail = prefer.getString("key_email");
			String title;
			// The bind title is used only when there is neither a stored nor a pending email;
			// otherwise the rename title is used.
			if(TextUtils.isEmpty(mEmail) && TextUtils.isEmpty(needConfirmMail)){
				title = getResources().getString(R.string.dialog_bind_email_title);
			}else{
				title = getResources().getString(R.string.dialog_rename_email_title);
			}
			renameEmailDialog = new FoxConfirmDialog(this,title,null);
			renameEmailDialog.hideContentTextView();
			renameEmailDialog.setTextViewContentMinLines(1);
			//设置不允许按下back键自动消失
			renameEmailDialog.setDismissDisable();
			renameEmailDialog.setOnPositiveButtonClickListener(new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialog, int which){
					newEmail = et.getText().toString();
					// Submitting the current email just closes the dialog without a request. An
					// invalid address shows a warning and keeps the dialog open, since back-key
					// dismissal is disabled.
					if(newEmail.equals(appContext.getUserEmail())) {
						renameEmailDialog.hide();
					} else if (!StringUtils.isEmail(newEmail)) {
						FoxToast.showWarning(ModifyMail.this, R.string.warn_email_invalid_input, Toast.LENGTH_SHORT);
					} else {
						//修改邮箱请求服务器
						renameEmailDialog.hide();
						reSetEmail();
					}
				}
			}).setOnNegativeButtonClickListener(
					new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							renameEmailDialog.hide();
						}
			}).setPositiveButtonText(R.string.sys_delete_now)
			  .setNegativeButtonText(R.string.sys_delete_cancel);
			
			renameEmailDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (renameEmailDialog != null) {
						renameEmailDialog = null;
					}
				}
			});
		}
		
		et = renameEmailDialog.setEditTextVisbile();
		String oldEmail = orgiEdit.getText().toString();
		// The dialog is prefilled with the field's current text, which in modify mode is the
		// stored email.
		if(!TextUtils.isEmpty(oldEmail)){
			et.setText(oldEmail);
		}
		renameEmailDialog.show();
	}
	
	private void reSetEmail() {
		BaseTask<Void, Boolean> mTask = new BaseTask<Void, Boolean>(this){
			@Override
			protected Boolean doInBackground(Void... params) {
				// The URL is the HttpUtils host followed by services/lexin/user/, the host id and
				// /update/email; the new address is posted as the "email" parameter.
				String url =  new StringBuilder(String.valueOf(httpUtils.getHost()))
			       .append("services/lexin/user/")
			       .append(appContext.getHost().getId())
			       .append("/update/email").toString();
			        
			    Map<String, Object> mapParams = new HashMap<String, Object>();
			    mapParams.put("email", newEmail);
				try {
					String resultStr = httpUtils.httpPostForString(appContext,
							url, mapParams, null);
					
					JSONObject jo = new JSONObject(resultStr);
					// Only a true "success" flag returns true. A false flag, or any exception
					// including unparsable JSON, is published as an AlbumConnectException with the
					// server or exception message, and false is returned.
					boolean success = jo.optBoolean("success");
					if(success){
						return success;
					}else{
						String msg = jo.optString("message");
						publishProgress(new AlbumConnectException(msg));
					}
				} catch (Exception e) {
					publishProgress(new AlbumConnectException(e.getMessage()));
				}
				return false;
			}
		};
		mTask.setFeedListener(new DefaultFeedListener(orgiEdit));
		mTask.setTaskListener(new BaseTask.TaskListener<Boolean>(){
			@Override
			public void onSucess(Boolean result) {
				// On success the new address becomes the pending confirmEmail rather than
				// key_email, and the launching intent is reused as the result that carries it.
				if(result){
					prefer.put("confirmEmail", newEmail);
					FoxToast.showToast(ModifyMail.this, R.string.email_verf, Toast.LENGTH_SHORT);
					Intent data = getIntent();
					data.putExtra("email", newEmail);
					setResult(RESULT_OK, data);
					finish();
				}
			}

			@Override
			public void onFailed(AlbumConnectException exception) {
				FoxToast.showWarning(ModifyMail.this, exception.getMessage(), Toast.LENGTH_SHORT);
			}
		});
		mTask.execute();
		
	}

}
