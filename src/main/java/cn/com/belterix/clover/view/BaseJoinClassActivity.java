/*
 * Sends a class code to the server, reports a refusal on the form's message line, and after a
 * successful join logs in again with the stored account before calling leave(). The join button is
 * disabled for the whole run and enabled again only when the join fails, so a successful join
 * cannot be sent twice. leave() runs whether the re-login succeeds or not, and a subclass can
 * override it to go somewhere other than back.
 */
package cn.com.belterix.clover.view;

import android.os.Bundle;
import android.widget.Button;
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
import cn.com.belterix.exception.HttpException;

import com.utils.StringUtils;
import com.melvirix.R;

/**
 * Base of the screens that join a class by its code. After a join the stored account is reloaded
 * through the login path, so the new class (and school) ids are stored, and the screen leaves.
 */
public class BaseJoinClassActivity extends BaseHeaderActivity {

	protected AppContext appContext;
	protected SettingManager setting;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The application object is cast to AppContext, and the setting manager holding the stored
		// account is taken from it.
		appContext = (AppContext) getApplication();
		setting = appContext.getSettingManager();
	}

	/** Joins the class of code; relation is the parent's relation to the child, or null. */
	protected void join(final String code, final String relation, final Button btnJoin) {
		// Clears an old error before the new attempt.
		showMessage(null);
		btnJoin.setEnabled(false);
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
				// A refused join shows the server's message, or join_fail when there is none, and
				// lets the user try again.
				if (!result.isSuccess()) {
					btnJoin.setEnabled(true);
					showMessage(StringUtils.isEmpty(result.getMessage()) ? getString(R.string.join_fail) : result.getMessage());
					return;
				}
				FoxToast.showToast(BaseJoinClassActivity.this,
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

	/**
	 * Logs in again with the stored account so the class and school ids of the join are stored,
	 * then leaves.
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
		// The stored username and password under these keys are used for the re-login.
		task.execute(setting.getString("key_username"), setting.getString("key_password"));
	}

	protected void leave() {
		finish();
	}
}
