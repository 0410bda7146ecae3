/*
 * Sends class activity requests for the signed-in user off the main thread and reports back
 * through an Android Handler. The service base URL and the user id are fixed when the object is
 * built, so a later change of host user needs a new instance.
 */
package cn.com.belterix.clover.net.impl;

import android.os.Handler;
import android.os.Message;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.entity.MsgResult;
import cn.com.belterix.clover.utils.ActivityConstant;
import cn.com.belterix.exception.HttpException;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.lidroid.xutils.util.LogUtils;
import com.tools.HttpUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 说明：班级活动网络请求
 * Requests run on the app executor; the outcome goes back through the caller's handler with the
 * ActivityConstant codes.
 */
public class ActivityNetImpl {

	private AppContext appContext;
	private HttpUtils httpUtils;
	private String baseUrl;
	private String uid;

	public ActivityNetImpl(AppContext appContext, HttpUtils httpUtils) {
		this.appContext = appContext;
		this.httpUtils = httpUtils;
		this.baseUrl = httpUtils.getHost() + "services/lexin";
		// The id is read once here, and every request built by this instance uses it.
		this.uid = appContext.getHost().getId();
	}

	/**
	 * 老师签到. Posts SIGN_IN with the MsgResult as obj, or INTERNET_ERROR when the request or the
	 * reply fails.
	 */
	public void signIn(final String activityId, final Handler handler) {
		appContext.getExecutor().execute(new Runnable() {

			@Override
			public void run() {
				// The activity id goes both into the path and into the form parameters.
				final String url = baseUrl + "/activity/" + uid + "/" + activityId + "/signin";
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("activityId", activityId);
				try {
					String json = httpUtils.httpPostForString(appContext, url, params, null);
					// Gson returns null for a null or empty body, which falls through to
					// INTERNET_ERROR below.
					MsgResult result = new Gson().fromJson(json, MsgResult.class);
					if (result != null) {
						// obtainMessage takes a pooled Message bound to this handler, so
						// handleMessage runs on the handler's thread, not on this worker thread.
						Message msg = handler.obtainMessage();
						msg.what = ActivityConstant.SIGN_IN;
						msg.obj = result;
						handler.sendMessage(msg);
						// Returning here keeps a success from also sending INTERNET_ERROR.
						return;
					}
				} catch (HttpException e) {
					LogUtils.e(e.getMessage());
				} catch (JsonSyntaxException e) {
					LogUtils.e(e.getMessage());
				}
				// This is reached on an HTTP failure, unreadable JSON or a null result; the caller
				// gets only the code, with no details.
				handler.sendEmptyMessage(ActivityConstant.INTERNET_ERROR);
			}
		});
	}

}
