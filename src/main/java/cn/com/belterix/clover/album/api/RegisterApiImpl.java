package cn.com.belterix.clover.album.api;

import android.content.Context;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.common.BeanFactoryProxy;
import cn.com.belterix.exception.HttpException;

import com.tools.HttpUtils;
import com.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 说明：注册
 * Most of these calls run before anyone is logged in; only joinSchoolById needs the host's uid.
 */
public class RegisterApiImpl implements RegisterApi {

	private HttpUtils httpUtils;
	private String baseUrl;
	private String uid;

	@Override
	public String registerAccout(Context context, boolean registParent, String... params)
			throws AlbumConnectException {
		initBeans(context);
		// A parent registers through its own path; the form is the same.
		final String url = registParent ? baseUrl + "/register/parent" : baseUrl + "/register";
		Map<String, Object> mapParams = new HashMap<>();
		mapParams.put("mobile", params[0]);
		mapParams.put("username", params[1]);
		mapParams.put("password", params[2]);
		try {
			return doPost(context, url, mapParams);
		} catch (HttpException e) {
			throw new AlbumConnectException(e);
		}
	}

	@Override
	public String joinSchoolById(Context context, String... params) throws AlbumConnectException {
		initBeans(context);
		final String url = baseUrl + "/user/" + uid + "/join/school/" + params[0];
		try {
			return doGet(context, url, null);
		} catch (HttpException e) {
			throw new AlbumConnectException(e);
		}
	}

	@Override
	public String validateMobile(Context context, String mobile) throws AlbumConnectException {
		return validateMobile(context, mobile, null);
	}

	@Override
	public String validateMobile(Context context, String mobile, String captcha)
			throws AlbumConnectException {
		initBeans(context);
		final String url = baseUrl + "/register/validate/mobile";
		Map<String, Object> mapParams = new HashMap<>();
		mapParams.put("mobile", mobile);
		// Without a captcha only the number itself is checked.
		if (captcha != null) {
			mapParams.put("captcha", captcha);
		}
		try {
			return doGet(context, url, mapParams);
		} catch (HttpException e) {
			throw new AlbumConnectException(e);
		}
	}

	@Override
	public String validateUsername(Context context, String username) throws AlbumConnectException {
		initBeans(context);
		final String url = baseUrl + "/register/validate/username";
		Map<String, Object> mapParams = new HashMap<>();
		mapParams.put("username", username);
		try {
			return doGet(context, url, mapParams);
		} catch (HttpException e) {
			throw new AlbumConnectException(e);
		}
	}

	@Override
	public String searchSchool(Context context, String... params) throws AlbumConnectException {
		initBeans(context);
		final String url = baseUrl + "/school/search";
		Map<String, Object> mapParams = new HashMap<>();
		// formatUrl does not encode values, so the keyword is encoded here, as the weike search does.
		if (params != null && params.length > 0 && !StringUtils.isEmpty(params[0])) {
			mapParams.put("name", StringUtils.encodeURL(params[0]));
		}
		try {
			return doGet(context, url, mapParams);
		} catch (HttpException e) {
			throw new AlbumConnectException(e);
		}
	}

	/**
	 * Sends a verification code by SMS to the given phone number.
	 */
	public String getPhoneCaptcha(Context context, String phone) throws AlbumConnectException {
		initBeans(context);
		final String url = baseUrl + "/register/captcha";
		Map<String, Object> mapParams = new HashMap<>();
		mapParams.put("mobile", phone);
		try {
			return doGet(context, url, mapParams);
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
