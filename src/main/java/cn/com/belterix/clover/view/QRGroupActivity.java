package cn.com.belterix.clover.view;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.task.BaseTask;
import cn.com.belterix.clover.common.GroupInfoPreLoader;
import cn.com.belterix.clover.manager.dto.ForumDTO;
import cn.com.belterix.clover.model.GroupQRModel;
import cn.com.belterix.clover.utils.UIUtils;
import cn.com.belterix.clover.widget.FoxToast;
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

import java.util.List;

/**
 * Opened by Main for a scanned group QR code ("groupCode" extra, a GroupQRModel). A member of the
 * group can open its chat; anyone else asks to join it, and the group list is reloaded after.
 */
public class QRGroupActivity extends FoxIocActivity {

	@Inject
	private HttpUtils httpUtils;

	@ViewInject(id = R.id.qr_group_name)
	private TextView tvName;
	@ViewInject(id = R.id.qr_group_msg)
	private TextView tvMsg;
	@ViewInject(id = R.id.qr_group_join)
	private Button btnJoin;

	private HeaderView headerView;
	private AppContext appContext;
	private GroupQRModel group;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qr_group_activity);
		appContext = (AppContext) getApplication();

		headerView = new HeaderView(this);
		headerView.onCreate(savedInstanceState);
		headerView.getRivPlus().setVisibility(View.GONE);
		headerView.setTitle(R.string.confirm_join_group);

		group = (GroupQRModel) getIntent().getSerializableExtra("groupCode");
		if (group == null || StringUtils.isEmpty(group.getId())) {
			finish();
			return;
		}
		tvName.setText(StringUtils.isEmpty(group.getName()) ? group.getId() : group.getName());

		final ForumDTO forum = findJoinedForum(group.getId());
		if (forum != null) {
			btnJoin.setText(R.string.start_qr_group_open_chat);
			btnJoin.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					UIUtils.toChatView(QRGroupActivity.this, String.valueOf(forum.getId()), forum);
					finish();
				}
			});
		} else {
			btnJoin.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					join();
				}
			});
		}
	}

	/** The group among the user's loaded groups, or null. */
	private ForumDTO findJoinedForum(String groupId) {
		List<ForumDTO> forums = appContext.getForumList();
		if (forums != null) {
			for (ForumDTO forum : forums) {
				if (groupId.equals(String.valueOf(forum.getId()))) {
					return forum;
				}
			}
		}
		return null;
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
	 * POST {base}/forum/{uid}/{groupId}/join; the reply is {success, message}.
	 */
	private void join() {
		showMessage(null);
		btnJoin.setEnabled(false);
		final String uid = appContext.getHost().getId();
		BaseTask<Void, String> task = new BaseTask<Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String url = httpUtils.getHost() + "services/lexin/forum/" + uid + "/" + group.getId() + "/join";
				try {
					JSONObject reply = new JSONObject(httpUtils.httpPostForString(appContext, url, null, null));
					String message = reply.optString("message", reply.optString("msg"));
					if (reply.optBoolean("success")) {
						return StringUtils.isEmpty(message) ? getString(R.string.join_success) : message;
					}
					publishProgress(new AlbumConnectException(StringUtils.isEmpty(message) ? getString(R.string.join_fail) : message));
				} catch (HttpException e) {
					publishProgress(new AlbumConnectException(e.getMessage()));
				} catch (JSONException e) {
					publishProgress(new AlbumConnectException(getString(R.string.join_fail)));
				}
				return null;
			}
		};
		task.setTaskListener(new BaseTask.TaskListener<String>() {
			@Override
			public void onSucess(String message) {
				FoxToast.showToast(QRGroupActivity.this, message, Toast.LENGTH_SHORT);
				GroupInfoPreLoader.getInstance().preLoad();
				finish();
			}

			@Override
			public void onFailed(AlbumConnectException e) {
				btnJoin.setEnabled(true);
				showMessage(StringUtils.isEmpty(e.getMessage()) ? getString(R.string.join_fail) : e.getMessage());
			}
		});
		task.execute();
	}
}
