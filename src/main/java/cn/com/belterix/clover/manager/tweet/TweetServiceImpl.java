/*
 * Fetches the feed, channel lists, relate-me lists and the exam and micro-lesson filter options
 * from one services base path, and parses each reply with a shared Gson. Every public method calls
 * init first, so httpUtils and baseUrl are set before a URL is built. The list calls turn a null
 * parse into an empty list. The old-style filter calls go through toSiftMap and the newer ones
 * through toNewSift, and both reject a reply that fails the isJson check. Query strings are built
 * with formatUrl from a parameter map.
 */
package cn.com.belterix.clover.manager.tweet;

import android.content.Context;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.common.BeanFactoryProxy;
import cn.com.belterix.clover.manager.dto.ChannelDTO;
import cn.com.belterix.clover.manager.dto.GradeDTO;
import cn.com.belterix.clover.manager.dto.NewSiftDTO;
import cn.com.belterix.clover.manager.dto.RelateMeDTO;
import cn.com.belterix.clover.manager.dto.SubjectDTO;
import cn.com.belterix.clover.manager.dto.TeacherDTO;
import cn.com.belterix.clover.model.TweetItem;
import cn.com.belterix.exception.HttpException;
import cn.com.belterix.tweet.entity.Tweet;
import cn.com.belterix.tweet.exception.TweetException;
import cn.com.belterix.tweet.service.TweetService;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.tools.HttpUtils;
import com.utils.StringUtils;
import com.melvirix.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 动态、频道、与我相关以及筛选条件
 */
public class TweetServiceImpl implements TweetService {

	public static final String TAG = "Clover-" + TweetServiceImpl.class.getSimpleName();

	/**
	 * Reply of the old-style sift calls; the three lists become the map the sift screen reads.
	 */
	private static class SiftResult {
		/**
		 * Boxed so that an absent success stays null, which toSiftMap does not treat as a failure.
		 */
		Boolean success;
		String message;
		/**
		 * Field names must match the reply keys, and toSiftMap puts the lists under these same
		 * names.
		 */
		ArrayList<GradeDTO> gradLevelList;
		ArrayList<SubjectDTO> subjectList;
		ArrayList<TeacherDTO> teacherList;
	}

	private HttpUtils httpUtils;
	private String baseUrl;
	private Gson gsonNormal = new Gson();

	public TweetServiceImpl() {
	}

	/**
	 * Only the first call fetches the bean and builds baseUrl; later calls reuse both.
	 */
	private void init() {
		if (httpUtils == null) {
			httpUtils = (HttpUtils) BeanFactoryProxy.getBean("httpUtils");
			baseUrl = httpUtils.getHost() + "services/lexin";
		}
	}

	@Override
	public List<ChannelDTO> loadChannelItem(String type, String uid, int pageNum, int pageLimit, Context context)
			throws HttpException {
		init();
		Map<String, Object> params = new HashMap<String, Object>();
		// Here uid is sent as a query parameter, while loadRelateMeItem puts it in the path.
		params.put("uid", uid);
		params.put("page", pageNum);
		params.put("limit", pageLimit);
		String url = httpUtils.formatUrl(baseUrl + "/channel/" + type + "/list", params);
		String result = httpUtils.httpGetForString(context, url);
		if (!StringUtils.isJson(result)) {
			throw new HttpException(R.string.ex_response_illegal, context);
		}
		// The reply must be a JSON array of channels; a null result, as for a literal null,
		// becomes an empty list, so this method never returns null.
		List<ChannelDTO> channels = gsonNormal.fromJson(result, new TypeToken<List<ChannelDTO>>() {}.getType());
		return channels == null ? new ArrayList<ChannelDTO>() : channels;
	}

	@Override
	public List<RelateMeDTO> loadRelateMeItem(String type, String uid, int page, int limit, Context context)
			throws HttpException {
		init();
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("page", page);
		params.put("limit", limit);
		// The uid and the list type are path segments; only page and limit go in the query.
		String url = httpUtils.formatUrl(baseUrl + "/user/" + uid + "/relateme/" + type, params);
		String result = httpUtils.httpGetForString(context, url);
		if (!StringUtils.isJson(result)) {
			throw new HttpException(R.string.ex_response_illegal, context);
		}
		List<RelateMeDTO> items = gsonNormal.fromJson(result, new TypeToken<List<RelateMeDTO>>() {}.getType());
		return items == null ? new ArrayList<RelateMeDTO>() : items;
	}

	@Override
	public List<TweetItem> loadTweets(String minIdNotIncludeSelf, String maxIdNotIncludeSelf, int classId,
			int limit, Tweet.TweetType tweetType) throws HttpException {
		init();
		// No Context is given here, so the host and the request use the application's.
		AppContext app = AppContext.getInstance();
		String uid = app.getHost().getId();
		Map<String, Object> params = new HashMap<String, Object>();
		// The enum constant's name, in lower case, is the type value the server gets.
		params.put("type", tweetType.name().toLowerCase());
		// An empty bound is left out of the query rather than sent as an empty value.
		if (!StringUtils.isEmpty(minIdNotIncludeSelf)) {
			params.put("minIdNotIncludeSelf", minIdNotIncludeSelf);
		}
		if (!StringUtils.isEmpty(maxIdNotIncludeSelf)) {
			params.put("maxIdNotIncludeSelf", maxIdNotIncludeSelf);
		}
		// Any negative classId, such as -1, means no class filter; 0 counts as a real id and is
		// sent.
		if (classId > -1) {
			params.put("classId", classId);
		}
		params.put("limit", limit);
		String url = httpUtils.formatUrl(baseUrl + "/feed/" + uid + "/list", params);
		String result = httpUtils.httpGetForString(app, url);
		if (!StringUtils.isJson(result)) {
			throw new HttpException(R.string.ex_response_illegal, app);
		}
		List<TweetItem> tweets = gsonNormal.fromJson(result, new TypeToken<List<TweetItem>>() {}.getType());
		return tweets == null ? new ArrayList<TweetItem>() : tweets;
	}

	@Override
	public HashMap<String, Object> loadSiftOfExam(String uid, Context context)
			throws TweetException, HttpException {
		init();
		String url = baseUrl + "/exam/" + uid + "/sift";
		// No query parameters here; the uid is in the path and the whole reply goes to toSiftMap.
		return toSiftMap(httpUtils.httpGetForString(context, url), context);
	}

	@Override
	public HashMap<String, Object> loadSiftOfWeike(String uid, Context context, boolean isMyWeik)
			throws TweetException, HttpException {
		init();
		Map<String, Object> params = new HashMap<String, Object>();
		// mine is always sent, as true or false, unlike the optional ids of the newer filter
		// calls.
		params.put("mine", isMyWeik);
		String url = httpUtils.formatUrl(baseUrl + "/course/micro/" + uid + "/sift/old", params);
		return toSiftMap(httpUtils.httpGetForString(context, url), context);
	}

	@Override
	public NewSiftDTO loadNewSiftOfOpenWk(String uid, String levelId, String subjectId, String versionId,
			String gradeId, Context context) throws TweetException, HttpException {
		init();
		Map<String, Object> params = new HashMap<String, Object>();
		putIfNotEmpty(params, "levelId", levelId);
		putIfNotEmpty(params, "subjectId", subjectId);
		putIfNotEmpty(params, "versionId", versionId);
		putIfNotEmpty(params, "gradeId", gradeId);
		String url = baseUrl + "/course/micro/" + uid + "/sift/open";
		// formatUrl is called only when some filter is set, so with all four ids empty the bare
		// path is requested.
		if (params.size() > 0) {
			url = httpUtils.formatUrl(url, params);
		}
		return toNewSift(httpUtils.httpGetForString(context, url), context);
	}

	@Override
	public NewSiftDTO loadNewSiftOfExamAndWeike(String action, String uid, String levelId, String subjectId,
			String versionId, String gradeId, String schoolId, Context context) throws TweetException, HttpException {
		init();
		Map<String, Object> params = new HashMap<String, Object>();
		// action and schoolId are optional in the same way as the ids; any of them that is empty
		// is left out.
		putIfNotEmpty(params, "action", action);
		putIfNotEmpty(params, "levelId", levelId);
		putIfNotEmpty(params, "subjectId", subjectId);
		putIfNotEmpty(params, "versionId", versionId);
		putIfNotEmpty(params, "gradeId", gradeId);
		putIfNotEmpty(params, "schoolId", schoolId);
		String url = baseUrl + "/course/micro/" + uid + "/sift";
		if (params.size() > 0) {
			url = httpUtils.formatUrl(url, params);
		}
		return toNewSift(httpUtils.httpGetForString(context, url), context);
	}

	/**
	 * A null id means "all" for that filter and is left out of the query.
	 */
	private void putIfNotEmpty(Map<String, Object> params, String key, String value) {
		// The isEmpty check decides which values go in; the caller's map is filled in place and
		// nothing is returned.
		if (!StringUtils.isEmpty(value)) {
			params.put(key, value);
		}
	}

	/**
	 * Unlike toSiftMap, this makes no success check and returns the parsed object as it is, and
	 * Gson gives null for a JSON null.
	 */
	private NewSiftDTO toNewSift(String result, Context context) throws TweetException {
		if (!StringUtils.isJson(result)) {
			throw new TweetException(context.getString(R.string.ex_response_illegal));
		}
		try {
			return gsonNormal.fromJson(result, NewSiftDTO.class);
		} catch (JsonSyntaxException e) {
			throw new TweetException(context.getString(R.string.ex_response_illegal));
		}
	}

	/**
	 * All three lists are always present in the map, empty when the reply has none, because the
	 * sift screen adds them to its own lists as they are.
	 */
	private HashMap<String, Object> toSiftMap(String result, Context context) throws TweetException {
		// The checks run in order: JSON shape, parse, null, then an explicit false success, and
		// each one throws TweetException.
		if (!StringUtils.isJson(result)) {
			throw new TweetException(context.getString(R.string.ex_response_illegal));
		}
		SiftResult sift;
		try {
			sift = gsonNormal.fromJson(result, SiftResult.class);
		} catch (JsonSyntaxException e) {
			throw new TweetException(context.getString(R.string.ex_response_illegal));
		}
		if (sift == null) {
			throw new TweetException(context.getString(R.string.ex_response_illegal));
		}
		if (sift.success != null && !sift.success) {
			// The server's message is used when it is present, else the generic illegal-response
			// text.
			throw new TweetException(StringUtils.isEmpty(sift.message)
					? context.getString(R.string.ex_response_illegal) : sift.message);
		}
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("gradLevelList", sift.gradLevelList == null ? new ArrayList<GradeDTO>() : sift.gradLevelList);
		map.put("subjectList", sift.subjectList == null ? new ArrayList<SubjectDTO>() : sift.subjectList);
		map.put("teacherList", sift.teacherList == null ? new ArrayList<TeacherDTO>() : sift.teacherList);
		return map;
	}

}
