package cn.com.belterix.clover.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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
 * Joins a class by its join code (a parent gives the child's code and is linked to the child).
 * Opened with "join_school"=true by Main when the user has no school: a class code also brings
 * its school, and the screen then goes on to Main. After a join the stored account is reloaded
 * through the login path, so the new class and school ids are stored.
 */
public class JoinClassByCodeActivity extends FoxIocActivity {

	@ViewInject(id = R.id.join_class_remark)
	private TextView tvRemark;
	@ViewInject(id = R.id.join_class_code)
	private EditText etCode;
	@ViewInject(id = R.id.join_class_msg)
	private TextView tvMsg;
	@ViewInject(id = R.id.join_class_submit)
	private Button btnSubmit;

	private HeaderView headerView;
	private AppContext appContext;
	private SettingManager setting;
	private boolean joinSchool;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.join_class_bycode);
		appContext = (AppContext) getApplication();
		setting = appContext.getSettingManager();
		joinSchool = getIntent().getBooleanExtra("join_school", false);

		headerView = new HeaderView(this);
		headerView.onCreate(savedInstanceState);
		headerView.getRivPlus().setVisibility(View.GONE);
		headerView.setTitle(joinSchool ? R.string.join_school : R.string.join_class_hint);
		tvRemark.setText(joinSchool ? R.string.join_school_remark : R.string.join_class_remark);

		btnSubmit.setOnClickListener(new View.OnClickListener() {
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
		final String code = etCode.getText().toString().trim();
		if (StringUtils.isEmpty(code)) {
			showMessage(getString(R.string.join_input_code));
			return;
		}
		showMessage(null);
		btnSubmit.setEnabled(false);
		// A parent is linked to the child whose code this is, under the relation already chosen.
		final String relation = appContext.getHost().isParent() && !StringUtils.isEmpty(setting.getString("key_relation"))
				? StringUtils.encodeURL(setting.getString("key_relation")) : null;
		BaseTask<Void, JoinClassResult> task = new BaseTask<Void, JoinClassResult>() {
			@Override
			protected JoinClassResult doInBackground(Void... params) {
				try {
					String json = new ClassRoomApiImpl().joinChildrenClass(mContext,
							StringUtils.encodeURL(code), relation);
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
					btnSubmit.setEnabled(true);
					showMessage(StringUtils.isEmpty(result.getMessage()) ? getString(R.string.join_fail) : result.getMessage());
					return;
				}
				FoxToast.showToast(JoinClassByCodeActivity.this,
						StringUtils.isEmpty(result.getMessage()) ? getString(R.string.join_success) : result.getMessage(),
						Toast.LENGTH_SHORT);
				reloadAccount();
			}

			@Override
			public void onFailed(AlbumConnectException e) {
				btnSubmit.setEnabled(true);
				showMessage(StringUtils.isEmpty(e.getMessage()) ? getString(R.string.join_fail) : e.getMessage());
			}
		});
		task.execute();
	}

	/**
	 * Logs in again with the stored account so the class and school ids of the join are stored,
	 * then closes (or, when joining a school, goes on to Main).
	 */
	private void reloadAccount() {
		CheckAccountTask task = (CheckAccountTask) TaskFactory.getTaskInstance(this, TaskFactory.CHECK_ACCOUNT);
		task.setTaskListener(new BaseTask.TaskListener<Boolean>() {
			@Override
			public void onSucess(Boolean accepted) {
				leave();
			}

			@Override
			public void onFailed(AlbumConnectException e) {
				leave();
			}
		});
		task.execute(setting.getString("key_username"), setting.getString("key_password"));
	}

	private void leave() {
		if (joinSchool && StringUtils.verfySchoolId(appContext.getHost().getSchoolId())) {
			startActivity(new Intent(this, Main.class));
		}
		finish();
	}
}
