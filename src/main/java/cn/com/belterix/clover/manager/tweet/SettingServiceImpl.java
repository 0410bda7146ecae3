/*
 * Loads and saves a user's privacy settings at the same /user/{uid}/privacy path, with GET for
 * loading and POST for saving. Both public methods call init first, which takes the shared
 * httpUtils bean and builds baseUrl. Replies pass the same checks in order (JSON shape, parse,
 * null, success flag), and each failure becomes a SettingException. Loading turns server values
 * back into screen indexes with toNative, using the host's current role.
 */
package cn.com.belterix.clover.manager.tweet;

import android.content.Context;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.common.BeanFactoryProxy;
import cn.com.belterix.clover.manager.dto.PrivacySettingDTO;
import cn.com.belterix.clover.manager.dto.ServerResult;
import cn.com.belterix.clover.view.SettingsPrivacyView;
import cn.com.belterix.exception.HttpException;
import cn.com.belterix.tweet.entity.PrivacySetting;
import cn.com.belterix.tweet.exception.SettingException;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.tools.HttpUtils;
import com.utils.StringUtils;
import com.melvirix.R;

import java.util.HashMap;
import java.util.Map;

/**
 * 隐私设置. The server keeps its own values per role; PrivacySettingDTO maps the screen's values to
 * them, and loading maps them back the same way.
 */
public class SettingServiceImpl implements SettingService {

	public static final String TAG = "Clover-" + SettingServiceImpl.class.getSimpleName();

	/**
	 * Reply of the privacy query; the values are the server's, as strings or numbers.
	 */
	private static class PrivacyResult {
		/**
		 * Boxed so that an absent success stays null, which loadPrivacySetting accepts instead of
		 * treating it as a failure.
		 */
		Boolean success;
		String message;
		String spacePrivacy;
		String messagePrivacy;
	}

	private HttpUtils httpUtils;
	private String baseUrl;
	private Gson gsonNormal = new Gson();

	public SettingServiceImpl() {
	}

	private void init() {
		// Only the first call fetches the bean and builds baseUrl; later calls keep both as they
		// are.
		if (httpUtils == null) {
			httpUtils = (HttpUtils) BeanFactoryProxy.getBean("httpUtils");
			baseUrl = httpUtils.getHost() + "services/lexin";
		}
	}

	@Override
	public PrivacySetting loadPrivacySetting(String uid, Context context) throws SettingException, HttpException {
		init();
		String url = baseUrl + "/user/" + uid + "/privacy";
		String result = httpUtils.httpGetForString(context, url);
		if (!StringUtils.isJson(result)) {
			throw new SettingException(context.getString(R.string.ex_response_illegal));
		}
		PrivacyResult privacy;
		try {
			privacy = gsonNormal.fromJson(result, PrivacyResult.class);
		} catch (JsonSyntaxException e) {
			throw new SettingException(context.getString(R.string.ex_response_illegal));
		}
		if (privacy == null) {
			throw new SettingException(context.getString(R.string.ex_response_illegal));
		}
		// Only an explicit false fails, and a missing success is accepted; an empty message falls
		// back to the generic illegal-response text.
		if (privacy.success != null && !privacy.success) {
			throw new SettingException(StringUtils.isEmpty(privacy.message)
					? context.getString(R.string.ex_response_illegal) : privacy.message);
		}
		// The role comes from the logged-in host, not from a parameter, because the server keeps
		// values per role and they must be read back with the same mapping.
		String role = AppContext.getInstance().getHostRole();
		PrivacySetting setting = new PrivacySetting();
		setting.setSpacePrivacy(toNative(privacy.spacePrivacy, role, SettingsPrivacyView.ALL_IN_SCHOOL));
		setting.setMessagePrivacy(toNative(privacy.messagePrivacy, role, SettingsPrivacyView.FRIENDS_ONLY));
		return setting;
	}

	@Override
	public void changePrivacySetting(String uid, String role, HashMap<String, Object> params, Context context)
			throws SettingException, HttpException {
		init();
		String url = baseUrl + "/user/" + uid + "/privacy";
		// Copied so that adding role does not change the caller's map.
		Map<String, Object> form = new HashMap<String, Object>(params);
		form.put("role", role);
		String result = httpUtils.httpPostForString(context, url, form, null);
		if (!StringUtils.isJson(result)) {
			throw new SettingException(context.getString(R.string.ex_response_illegal));
		}
		ServerResult serverResult;
		try {
			serverResult = gsonNormal.fromJson(result, ServerResult.class);
		} catch (JsonSyntaxException e) {
			throw new SettingException(context.getString(R.string.ex_response_illegal));
		}
		if (serverResult == null) {
			throw new SettingException(context.getString(R.string.ex_response_illegal));
		}
		// Here success is primitive, so a reply without it counts as a failure, unlike loading.
		if (!serverResult.getSuccess()) {
			throw new SettingException(serverResult.getMessage());
		}
	}

	/**
	 * The screen's values are the radio indexes ALL_IN_SCHOOL..MYSELF_ONLY; the one whose server
	 * value for this role equals the reply's is taken. A missing or unknown value keeps the
	 * screen's default.
	 */
	private int toNative(String serverValue, String role, int defaultValue) {
		if (serverValue == null) {
			return defaultValue;
		}
		// Tries each index in turn and returns the first match; if some index maps to the number 2
		// for this role, a reply of "2" selects that index.
		for (int value = SettingsPrivacyView.ALL_IN_SCHOOL; value <= SettingsPrivacyView.MYSELF_ONLY; value++) {
			Object mapped = PrivacySettingDTO.privacyValueNative2Server(value, role);
			// String.valueOf lets a numeric mapped value match the text the reply carries; an
			// index with a null mapping is skipped.
			if (mapped != null && serverValue.equals(String.valueOf(mapped))) {
				return value;
			}
		}
		return defaultValue;
	}

}
