/*
 * Gives screens a header with the plus button hidden, a helper that shows or hides an error line,
 * and a builder for POST tasks. Each task turns a {success, message} reply into either the message
 * or a failure.
 */
package cn.com.belterix.clover.view;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.task.BaseTask;
import cn.com.belterix.clover.widget.HeaderView;
import cn.com.belterix.exception.HttpException;

import com.ioc.annotation.Inject;
import com.ioc.view.FoxIocActivity;
import com.tools.HttpUtils;
import com.utils.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * Base of the screens with a plain header (a title, no plus button) and, for the forms, a message
 * line (tvMsg, set by the subclass) that shows what went wrong.
 */
public class BaseHeaderActivity extends FoxIocActivity {

	@Inject
	protected HttpUtils httpUtils;

	protected HeaderView headerView;
	protected TextView tvMsg;

	protected void initHeader(Bundle savedInstanceState, int titleId) {
		headerView = new HeaderView(this);
		headerView.onCreate(savedInstanceState);
		// The plus button is always hidden on these screens.
		headerView.getRivPlus().setVisibility(View.GONE);
		headerView.setTitle(titleId);
	}

	protected void showMessage(String msg) {
		// Null or empty hides the line, so showMessage(null) clears an old error. tvMsg must be
		// set first, since it is used without a check.
		if (StringUtils.isEmpty(msg)) {
			tvMsg.setVisibility(View.GONE);
		} else {
			tvMsg.setText(msg);
			tvMsg.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * POST {base}/{path} with form; the reply is {success, message}. The task gives the reply's
	 * message (maybe empty), or fails with it (failId's text when there is none).
	 */
	protected BaseTask<Void, String> postTask(final String path, final Map<String, Object> form, final int failId) {
		return new BaseTask<Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				try {
					// The url is the host plus services/lexin/ plus path. For example path "a/b"
					// gives {host}services/lexin/a/b, posted with form.
					JSONObject reply = new JSONObject(httpUtils.httpPostForString(mContext,
							httpUtils.getHost() + "services/lexin/" + path, form, null));
					// "message" is preferred and "msg" is the fallback, else "". For example
					// {"success":true,"msg":"ok"} gives "ok".
					String message = reply.optString("message", reply.optString("msg"));
					// A missing or non-boolean success counts as false.
					if (reply.optBoolean("success")) {
						return message;
					}
					publishProgress(new AlbumConnectException(StringUtils.isEmpty(message) ? getString(failId) : message));
				} catch (HttpException e) {
					publishProgress(new AlbumConnectException(e.getMessage()));
				} catch (JSONException e) {
					publishProgress(new AlbumConnectException(getString(failId)));
				}
				return null;
			}
		};
	}
}
