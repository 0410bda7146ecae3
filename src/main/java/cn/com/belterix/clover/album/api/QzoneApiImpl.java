package cn.com.belterix.clover.album.api;

import android.content.Context;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.common.BeanFactoryProxy;
import cn.com.belterix.exception.HttpException;

import com.tools.HttpUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 说明：个人空间
 */
public class QzoneApiImpl implements QzoneApi {

	private HttpUtils httpUtils;
	private String baseUrl;
	private String uid;

	@Override
	public String findProfile(Context context, String... params) throws AlbumConnectException {
		initBeans(context);
		final String url = baseUrl + "/user/" + uid + "/profile/" + params[0];
		try {
			return doGet(context, url, null);
		} catch (HttpException e) {
			throw new AlbumConnectException(e);
		}
	}

	@Override
	public String updateSign(Context context, String... params) throws AlbumConnectException {
		initBeans(context);
		final String url = baseUrl + "/user/" + uid + "/update/sign";
		Map<String, Object> mapParams = new HashMap<>();
		mapParams.put("sign", params[0]);
		try {
			return doPost(context, url, mapParams);
		} catch (HttpException e) {
			throw new AlbumConnectException(e);
		}
	}

	@Override
	public String findHonourWall(Context context, String... params) throws AlbumConnectException {
		initBeans(context);
		final String url = baseUrl + "/user/" + uid + "/honour/" + params[0];
		try {
			return doGet(context, url, null);
		} catch (HttpException e) {
			throw new AlbumConnectException(e);
		}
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

	public String doPost(Context context, String url, Map<String, Object> params) throws HttpException {
		return httpUtils.httpPostForString(context, url, params, null);
	}

}
