/*
 * Base for the API classes that throw AlbumConnectException. A subclass calls initBeans before
 * using the shared fields, builds a URL from baseUrl and uid, and passes it to doGet or doPost.
 */
package cn.com.belterix.clover.album.api;

import android.content.Context;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.common.BeanFactoryProxy;
import cn.com.belterix.exception.HttpException;

import com.tools.HttpUtils;

import java.util.Map;

/**
 * The common part of the API classes: the httpUtils bean, the services' base URL and the host's uid,
 * and the GET/POST calls whose failures become AlbumConnectException.
 */
public abstract class BaseApiImpl {

	protected HttpUtils httpUtils;
	protected String baseUrl;
	protected String uid;

	/**
	 * The body runs once per instance, guarded by httpUtils being null. uid is taken at that first
	 * call and kept. The context argument is not used.
	 */
	protected void initBeans(Context context) {
		if (httpUtils == null) {
			httpUtils = (HttpUtils) BeanFactoryProxy.getBean("httpUtils");
			baseUrl = httpUtils.getHost() + "services/lexin";
			uid = AppContext.getInstance().getHost().getId();
		}
	}

	public String doGet(Context context, String url, Map<String, Object> params) throws AlbumConnectException {
		// A null or empty params map leaves the URL as it is; otherwise formatUrl adds the
		// parameters to it.
		if (params != null && params.size() > 0) {
			url = httpUtils.formatUrl(url, params);
		}
		try {
			return httpUtils.httpGetForString(context, url);
		} catch (HttpException e) {
			// The HttpException is kept as the cause.
			throw new AlbumConnectException(e);
		}
	}

	public String doPost(Context context, String url, Map<String, Object> params) throws AlbumConnectException {
		try {
			return httpUtils.httpPostForString(context, url, params, null);
		} catch (HttpException e) {
			throw new AlbumConnectException(e);
		}
	}

}
