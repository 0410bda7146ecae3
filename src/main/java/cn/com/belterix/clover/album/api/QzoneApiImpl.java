/*
 * Personal-space requests built on BaseApiImpl. Each call runs initBeans and then joins baseUrl,
 * /user/, the host uid and a path, so failures arrive as AlbumConnectException.
 */
package cn.com.belterix.clover.album.api;

import android.content.Context;

import cn.com.belterix.clover.album.AlbumConnectException;

import java.util.HashMap;
import java.util.Map;

/**
 * 说明：个人空间
 */
public class QzoneApiImpl extends BaseApiImpl implements QzoneApi {

	@Override
	public String findProfile(Context context, String... params) throws AlbumConnectException {
		initBeans(context);
		// params[0] is the id of the profile's owner. A call with no params throws
		// ArrayIndexOutOfBoundsException before any request is made.
		final String url = baseUrl + "/user/" + uid + "/profile/" + params[0];
		return doGet(context, url, null);
	}

	@Override
	public String updateSign(Context context, String... params) throws AlbumConnectException {
		initBeans(context);
		final String url = baseUrl + "/user/" + uid + "/update/sign";
		Map<String, Object> mapParams = new HashMap<>();
		// The new sign is sent as a POST form field, not in the URL.
		mapParams.put("sign", params[0]);
		return doPost(context, url, mapParams);
	}

	@Override
	public String findHonourWall(Context context, String... params) throws AlbumConnectException {
		initBeans(context);
		final String url = baseUrl + "/user/" + uid + "/honour/" + params[0];
		return doGet(context, url, null);
	}

}
