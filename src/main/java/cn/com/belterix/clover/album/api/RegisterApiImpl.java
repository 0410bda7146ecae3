/*
 * Registration requests built on BaseApiImpl. Each call runs initBeans, sends a GET or POST under
 * baseUrl/register, baseUrl/school or baseUrl/user, and returns the reply text; failures are
 * wrapped as AlbumConnectException. validateMobile, validateUsername and getPhoneCaptcha are
 * separate GETs. registerAccout posts mobile, username and password in one form.
 */
package cn.com.belterix.clover.album.api;

import android.content.Context;

import cn.com.belterix.clover.album.AlbumConnectException;

import com.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 说明：注册
 * Most of these calls run before anyone is logged in; only joinSchoolById needs the host's uid.
 */
public class RegisterApiImpl extends BaseApiImpl implements RegisterApi {

	@Override
	public String registerAccout(Context context, boolean registParent, String... params)
			throws AlbumConnectException {
		// initBeans also reads the host uid, but the URL built here does not use it.
		initBeans(context);
		// A parent registers through its own path; the form is the same.
		final String url = registParent ? baseUrl + "/register/parent" : baseUrl + "/register";
		Map<String, Object> mapParams = new HashMap<>();
		// params must hold at least three values, in the order mobile, username, password. With
		// fewer, an ArrayIndexOutOfBoundsException is thrown.
		mapParams.put("mobile", params[0]);
		mapParams.put("username", params[1]);
		mapParams.put("password", params[2]);
		return doPost(context, url, mapParams);
	}

	@Override
	public String joinSchoolById(Context context, String... params) throws AlbumConnectException {
		initBeans(context);
		final String url = baseUrl + "/user/" + uid + "/join/school/" + params[0];
		return doGet(context, url, null);
	}

	@Override
	public String validateMobile(Context context, String mobile) throws AlbumConnectException {
		// Delegates with a null captcha, so only the mobile parameter is sent.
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
		return doGet(context, url, mapParams);
	}

	@Override
	public String validateUsername(Context context, String username) throws AlbumConnectException {
		initBeans(context);
		final String url = baseUrl + "/register/validate/username";
		Map<String, Object> mapParams = new HashMap<>();
		// The username is URL-encoded before it is put into the map, so formatUrl receives it
		// already encoded.
		mapParams.put("username", StringUtils.encodeURL(username));
		return doGet(context, url, mapParams);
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
		return doGet(context, url, mapParams);
	}

	/**
	 * Sends a verification code by SMS to the given phone number.
	 */
	public String getPhoneCaptcha(Context context, String phone) throws AlbumConnectException {
		initBeans(context);
		final String url = baseUrl + "/register/captcha";
		Map<String, Object> mapParams = new HashMap<>();
		// The number is sent unencoded, under the same mobile parameter name that validateMobile
		// uses.
		mapParams.put("mobile", phone);
		return doGet(context, url, mapParams);
	}

}
