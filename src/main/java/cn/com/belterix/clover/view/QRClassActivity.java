package cn.com.belterix.clover.view;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.api.ClassRoomApiImpl;
import cn.com.belterix.clover.album.api.builder.JoinClassBuilder;
import cn.com.belterix.clover.album.task.BaseTask;
import cn.com.belterix.clover.album.task.CheckAccountTask;
import cn.com.belterix.clover.album.tools.TaskFactory;
import cn.com.belterix.clover.common.SettingManager;
import cn.com.belterix.clover.entity.JoinClassResult;
import cn.com.belterix.clover.widget.FoxToast;
import cn.com.belterix.clover.widget.HeaderView;
import cn.com.belterix.exception.HttpException;

import com.ioc.annotation.ViewInject;
import com.ioc.view.FoxIocActivity;
import com.utils.StringUtils;
import com.melvirix.R;

/**
 * Opened by Main for a scanned class QR code ("classCode" extra): asks to join that class and
 * joins it by its code, then reloads the stored account through the login path so the new class
 * is stored, and closes.
 */
public class QRClassActivity extends FoxIocActivity {

	@ViewInject(id = R.id.qr_class_info)
	private TextView tvInfo;
	@ViewInject(id = R.id.qr_class_msg)
	private TextView tvMsg;
	@ViewInject(id = R.id.qr_class_join)
	private Button btnJoin;

	private HeaderView headerView;
	private AppContext appContext;
	private SettingManager setting;
	private String classCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qr_class_activity);
		appContext = (AppContext) getApplication();
		setting = appContext.getSettingManager();

		headerView = new HeaderView(this);
		headerView.onCreate(savedInstanceState);
		headerView.getRivPlus().setVisibility(View.GONE);
		headerView.setTitle(R.string.join_class_hint);

		classCode = getIntent().getStringExtra("classCode");
		if (StringUtils.isEmpty(classCode)) {
			finish();
			return;
		}
		tvInfo.setText(getString(R.string.confirm_join_class, classCode));
		btnJoin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				join();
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

	private void join() {
		showMessage(null);
		btnJoin.setEnabled(false);
		BaseTask<Void, JoinClassResult> task = new BaseTask<Void, JoinClassResult>() {
			@Override
			protected JoinClassResult doInBackground(Void... params) {
				try {
					String json = new ClassRoomApiImpl().joinChildrenClass(mContext,
							StringUtils.encodeURL(classCode.trim()), null);
					return new JoinClassBuilder().build(json);
				} catch (HttpException e) {
					publishProgress(new AlbumConnectException(e.getMessage()));
				} catch (AlbumConnectException e) {
					publishProgress(e);
				}
				return null;
			}
		};
		task.setTaskListener(new BaseTask.TaskListener<JoinClassResult>() {
			@Override
			public void onSucess(JoinClassResult result) {
				if (!result.isSuccess()) {
					btnJoin.setEnabled(true);
					showMessage(StringUtils.isEmpty(result.getMessage()) ? getString(R.string.join_fail) : result.getMessage());
					return;
				}
				FoxToast.showToast(QRClassActivity.this,
						StringUtils.isEmpty(result.getMessage()) ? getString(R.string.join_success) : result.getMessage(),
						Toast.LENGTH_SHORT);
				reloadAccount();
			}

			@Override
			public void onFailed(AlbumConnectException e) {
				btnJoin.setEnabled(true);
				showMessage(StringUtils.isEmpty(e.getMessage()) ? getString(R.string.join_fail) : e.getMessage());
			}
		});
		task.execute();
	}

	private void reloadAccount() {
		CheckAccountTask task = (CheckAccountTask) TaskFactory.getTaskInstance(this, TaskFactory.CHECK_ACCOUNT);
		task.setTaskListener(new BaseTask.TaskListener<Boolean>() {
			@Override
			public void onSucess(Boolean accepted) {
				finish();
			}

			@Override
			public void onFailed(AlbumConnectException e) {
				finish();
			}
		});
		task.execute(setting.getString("key_username"), setting.getString("key_password"));
	}
}
