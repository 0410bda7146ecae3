/*
 * Sends the group album and signature requests. Each call runs initBeans, builds a path under
 * baseUrl/forum/{uid}/{forumId}/{fieldId}/album or baseUrl/user/{uid}/signature, and hands it to
 * doGet or doPost. Those return the reply text and let an HttpException reach the caller. The
 * upload passes its RequestCallBackHandler to httpUtils along with the form and the files.
 */
package cn.com.belterix.clover.album.api;

import android.content.Context;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.common.BeanFactoryProxy;
import cn.com.belterix.exception.HttpException;

import com.lidroid.xutils.http.callback.RequestCallBackHandler;
import com.tools.HttpUtils;
import com.utils.CollectionUtils;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 说明：群组（群相册、签名刷新）
 */
public class GroupApiImpl implements GroupApi {

	/**
	 * Filled together by the first initBeans call and then kept; uid is the host id at that
	 * moment.
	 */
	private HttpUtils httpUtils;
	private String baseUrl;
	private String uid;

	@Override
	public String groupUpPicture(Context context, String forumId, String fieldId, String albumId,
			String name, String description, List<File> attachments, RequestCallBackHandler handler)
			throws HttpException {
		initBeans(context);
		final String url = baseUrl + "/forum/" + uid + "/" + forumId + "/" + fieldId + "/album/" + albumId + "/upload";
		Map<String, Object> mapParams = new HashMap<>();
		// name and description are put into the form even when they are null.
		mapParams.put("name", name);
		mapParams.put("description", description);
		LinkedHashMap<String, File> files = new LinkedHashMap<>();
		// When CollectionUtils.isEmpty reports the list empty, the form is sent with no file
		// parts.
		if (!CollectionUtils.isEmpty(attachments)) {
			// Keyed by absolute path, as in the group file upload, so each picture keeps its own
			// part even when two have the same file name.
			for (File file : attachments) {
				// If two files share one absolute path, the later one replaces the earlier.
				files.put(file.getAbsolutePath(), file);
			}
		}
		return doPost(context, url, mapParams, files, handler);
	}

	@Override
	public String loadGroupAlbums(Context context, String forumId, String fieldId, String page, String limit)
			throws HttpException {
		initBeans(context);
		final String url = baseUrl + "/forum/" + uid + "/" + forumId + "/" + fieldId + "/album/list";
		Map<String, Object> mapParams = new HashMap<>();
		// page and limit are Strings here and go into the query as given.
		mapParams.put("page", page);
		mapParams.put("limit", limit);
		return doGet(context, url, mapParams);
	}

	/**
	 * Reads the host's current signature and credit counts (SignatureModel).
	 */
	public String freshSinature(Context context) throws HttpException {
		initBeans(context);
		final String url = baseUrl + "/user/" + uid + "/signature";
		return doGet(context, url, null);
	}

	private void initBeans(Context context) {
		if (httpUtils == null) {
			httpUtils = (HttpUtils) BeanFactoryProxy.getBean("httpUtils");
			baseUrl = httpUtils.getHost() + "services/lexin";
			uid = AppContext.getInstance().getHost().getId();
		}
	}

	/**
	 * Adds the query parameters only when there are some, and returns the reply text without
	 * wrapping failures.
	 */
	public String doGet(Context context, String url, Map<String, Object> params) throws HttpException {
		if (params != null && params.size() > 0) {
			url = httpUtils.formatUrl(url, params);
		}
		return httpUtils.httpGetForString(context, url);
	}

	public String doPost(Context context, String url, Map<String, Object> params,
			Map<String, File> files, RequestCallBackHandler callBackHandler) throws HttpException {
		// Uses the five-argument httpPostForString, so the handler reaches the request.
		return httpUtils.httpPostForString(context, url, params, files, callBackHandler);
	}

}
