/*
 * Builds app-center URLs under baseUrl with the host's uid, sends them as GET requests and returns
 * the reply text. An HttpException reaches the caller unwrapped, as CourseApi declares. Each
 * public call first runs initBeans, which loads the httpUtils bean, the base URL and the uid on
 * first use and keeps them.
 */
package cn.com.belterix.clover.album.api;

import android.content.Context;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.common.BeanFactoryProxy;
import cn.com.belterix.exception.HttpException;

import com.tools.HttpUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 说明：应用中心
 * None of these calls takes a Context, so the application context is used for every request.
 */
public class CourseApiImpl implements CourseApi {

	/**
	 * Null until the first initBeans call. The three fields are set together and read by every
	 * request.
	 */
	private HttpUtils httpUtils;
	private String baseUrl;
	private String uid;

	@Override
	public String getAppMsgs(int page, int pageLimit, String appId) throws HttpException {
		initBeans(AppContext.getInstance());
		// Example: with uid 42, the URL ends in /app/42/msg/list, and doGet adds page and limit as
		// query parameters.
		final String url = baseUrl + "/app/" + uid + "/msg/list";
		Map<String, Object> params = new HashMap<>();
		params.put("page", page);
		params.put("limit", pageLimit);
		// A null appId lists the messages of every app.
		if (appId != null) {
			params.put("appId", appId);
		}
		return doGet(AppContext.getInstance(), url, params);
	}

	@Override
	public String getAppCategory() throws HttpException {
		initBeans(AppContext.getInstance());
		final String url = baseUrl + "/app/" + uid + "/category";
		return doGet(AppContext.getInstance(), url, null);
	}

	@Override
	public String getChildAppCategory(String categoryId) throws HttpException {
		initBeans(AppContext.getInstance());
		final String url = baseUrl + "/app/" + uid + "/category/" + categoryId + "/children";
		return doGet(AppContext.getInstance(), url, null);
	}

	@Override
	public String getApps() throws HttpException {
		initBeans(AppContext.getInstance());
		final String url = baseUrl + "/user/" + uid + "/apps";
		return doGet(AppContext.getInstance(), url, null);
	}

	/**
	 * Marks one app message read on the server; the reply is not needed by the caller.
	 */
	public String syncMsgReadStatus(String msgId) throws HttpException {
		initBeans(AppContext.getInstance());
		// msgId is joined into the path as given, between /msg/ and /read, and the request is a
		// GET.
		final String url = baseUrl + "/app/" + uid + "/msg/" + msgId + "/read";
		return doGet(AppContext.getInstance(), url, null);
	}

	private void initBeans(Context context) {
		// The uid is read only here, so every later call uses the account that was the host at the
		// first call.
		if (httpUtils == null) {
			httpUtils = (HttpUtils) BeanFactoryProxy.getBean("httpUtils");
			baseUrl = httpUtils.getHost() + "services/lexin";
			uid = AppContext.getInstance().getHost().getId();
		}
	}

	/**
	 * Unlike BaseApiImpl.doGet, this does not wrap the HttpException.
	 */
	public String doGet(Context context, String url, Map<String, Object> params) throws HttpException {
		if (params != null && params.size() > 0) {
			url = httpUtils.formatUrl(url, params);
		}
		return httpUtils.httpGetForString(context, url);
	}

}
