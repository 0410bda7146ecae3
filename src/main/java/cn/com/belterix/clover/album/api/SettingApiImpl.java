/*
 * Fetches the preload configuration in one GET. preLoadConfig first makes sure the HTTP helper,
 * base URL and user id are set, then builds the per-user preload URL and passes the requested
 * types to doGet. doGet appends them as query parameters and returns the raw reply text.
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
 * 说明：预加载配置（广告、通知设置、通知中心）
 */
public class SettingApiImpl {

	/**
	 * Set together with baseUrl and uid, on the first call only, so all three keep their first
	 * values; null means not yet set.
	 */
	private HttpUtils httpUtils;
	private String baseUrl;
	private String uid;

	/**
	 * types is a comma list of the parts wanted, e.g. "ad,notice_config,notice_center"; the reply
	 * is read as a PreloadBean.
	 */
	public String preLoadConfig(String types) throws HttpException {
		initBeans(AppContext.getInstance());
		final String url = baseUrl + "/user/" + uid + "/preload";
		Map<String, Object> params = new HashMap<>();
		params.put("types", types);
		return doGet(AppContext.getInstance(), url, params);
	}

	private void initBeans(Context context) {
		if (httpUtils == null) {
			httpUtils = (HttpUtils) BeanFactoryProxy.getBean("httpUtils");
			baseUrl = httpUtils.getHost() + "services/lexin";
			uid = AppContext.getInstance().getHost().getId();
		}
	}

	public String doGet(Context context, String url, Map<String, Object> params) throws HttpException {
		if (params != null && params.size() > 0) {
			url = httpUtils.formatUrl(url, params);
		}
		return httpUtils.httpGetForString(context, url);
	}

}
