/*
 * Implements ClassRoomApi in the same way for each call. It builds a URL from the server host and
 * the current user's id, collects query or form parameters in a map, and hands both to the shared
 * HttpUtils bean. Each interface method, and also buildAvatarUrl, first calls initBeans, which
 * fills httpUtils, baseUrl and uid once per instance. GETs go through doGet, which folds a
 * non-empty parameter map into the URL, and POSTs go through the doPost overloads. Responses come
 * back as unparsed strings.
 */
package cn.com.belterix.clover.album.api;

import android.content.Context;
import android.text.TextUtils;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.common.BeanFactoryProxy;
import cn.com.belterix.clover.manager.utils.Constants;
import cn.com.belterix.exception.HttpException;

import com.lidroid.xutils.http.callback.RequestCallBackHandler;
import com.lidroid.xutils.util.LogUtils;
import com.tools.HttpUtils;
import com.utils.CollectionUtils;
import com.utils.StringUtils;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ClassRoomApiImpl implements ClassRoomApi{

	/**
	 * Null until initBeans runs; its null check is what makes the one-time setup of the two fields
	 * below happen only once.
	 */
	private HttpUtils httpUtils;
	/**
	 * Host followed by services/lexin, the prefix of most request URLs here.
	 */
	private String baseUrl;
	/**
	 * Id of AppContext's host user, read once; if that user changes later, this instance keeps the
	 * old id.
	 */
	private String uid;

	@Override
	public String uploadHomework(Context context, String id, String content,
			LinkedHashMap<String, File> files, LinkedList<String> filenames,
			String uuid) throws HttpException {
		initBeans(context);
		// The path ends with the current uid and the homework id. content is sent only when
		// non-empty and uuid only when not blank, so with both empty only the files and filenames
		// go out, passed to HttpUtils unchanged.
		final String apiUrl = baseUrl + "/homework/" +uid+ "/answer/" + id;
		Map<String, Object> mapParams = new HashMap<>();
		if (!TextUtils.isEmpty(content)) {
			mapParams.put("content", content);
		}
		if (StringUtils.isNotBlank(uuid)) {
            mapParams.put("uuid", uuid);
        }
		return httpUtils.httpPostForString(context, apiUrl, mapParams, files, filenames);		
	}

	@Override
	public String getExamClasses(Context context, String id) throws AlbumConnectException {
		initBeans(context);
		final String apiUrl = baseUrl + "/course/" +uid+ "/examStds/" + id + "/class";
		Map<String, Object> mapParams = new HashMap<>();
		try {
			return doGet(context, apiUrl, mapParams);
		} catch (HttpException e) {
			// The interface declares AlbumConnectException here, so the HttpException is
			// converted, keeping only its message; the original is not attached as cause.
			throw new AlbumConnectException(e.getMessage());
		}
	}

	@Override
	public String loadContacts(Context context) throws HttpException {
		initBeans(context);
		Map<String, Object> mapParams = new HashMap<>();
		mapParams.put("version", "noTeacher");
		// Builds the same services/lexin prefix as baseUrl, but directly from the host.
		final String url = httpUtils.getHost() + "services/lexin/pm/" +uid+ "/receivers/group/classify";
		return doGet(context, url, mapParams);
	}

	@Override
	public void syncGroupFile(Context context, String forumId, String fieldId, List<File> files,
                              RequestCallBackHandler callBack) throws HttpException {	
		initBeans(context);
		Map<String, Object> mapParams = new HashMap<>();
		mapParams.put("forumId", forumId);
		mapParams.put("uid", uid);
		mapParams.put("fieldId", fieldId);
		LinkedHashMap<String, File> attachments = new LinkedHashMap<>();		
		// Long.parseLong throws NumberFormatException for a non-numeric forumId or fieldId, before
		// any request is made.
		final String url = Constants.buildUpLoadGroupFileUrl(httpUtils.getHost(), uid, Long.parseLong(forumId),
				Long.parseLong(fieldId));
		if(!CollectionUtils.isEmpty(files)) {
			for(File file : files) {
				// Entries are keyed by absolute path, so a file listed twice is uploaded once, and
				// LinkedHashMap keeps list order. A null or empty list leaves the map empty.
				attachments.put(file.getAbsolutePath(), file);
			}
		}
		// The returned string is discarded; the outcome reaches the caller only through callBack.
		doPost(context, url, mapParams, attachments, callBack);		
	}

	@Override
	public String loadExamResults(Context context, String... strings) throws HttpException {
		initBeans(context);
		Map<String, Object> mapParams = new HashMap<>();
		// strings needs at least three values: [0] classId, left out when null, then [1] page and
		// [2] limit. Fewer values throw ArrayIndexOutOfBoundsException.
		if(strings[0] != null) {
			mapParams.put("classId", strings[0]);
		}
		mapParams.put("page", strings[1]);
		mapParams.put("limit", strings[2]);
		final String url = httpUtils.getHost() + "services/lexin/clazz/" +uid+ "/exam/list";
		return doGet(context, url, mapParams);
	}

	@Override
	public String loadScore(Context context, String... params) throws HttpException {
		initBeans(context);
		Map<String, Object> mapParams = new HashMap<>();
		// params[0] and params[1] go both into the path and into the parameters. For example,
		// classId c1 and id e9 give a path ending /exam/c1/view/e9. params[2], the student uid, is
		// optional, but the array still needs three entries.
		mapParams.put("classId", params[0]);
		mapParams.put("id", params[1]);
		if(params[2] != null) {
			mapParams.put("studentUid", params[2]);
		}
		final String url = httpUtils.getHost() + "services/lexin/clazz/" +uid+ "/exam/" +params[0]+ "/view/"+params[1];
		return doGet(context, url, mapParams);
	}

	@Override
	public String loadClassMembers(Context context, String classId) throws HttpException {
		initBeans(context);
		// The path uses the given classId, not the user id; passing null params makes doGet leave
		// the URL unchanged.
		final String url = httpUtils.getHost() + "services/lexin/clazz/" +classId+"/members";
		return doGet(context, url, null);
	}

	/**
	 * Only builds a string and sends no request. The uid parameter shadows the field, so the URL
	 * can point to any user's avatar.
	 */
	public String buildAvatarUrl(Context context,String uid) {
		initBeans(context);
		return httpUtils.getHost()+"account/" +uid+ "/avatar";
	}

	@Override
	public String loadTaCourseInfo(Context context) throws HttpException {
		initBeans (context);
		String url = httpUtils.getHost () + "services/lexin/course/" + uid + "/overview";
		return doGet (context, url, null);
	}

	@Override
	public String loadSchedulerInfo(Context context) throws HttpException {
		initBeans (context);
		String url = httpUtils.getHost () + "services/lexin/u/" + uid + "/today/scheduler";
		return doGet (context, url, null);
	}

	@Override
	public String loadTaResource(Context context, String... params) throws HttpException {
		initBeans (context);
		Map<String, Object> mapParams = new HashMap<String, Object>();
        // Parameters are added only when exactly three values are given: [0] page, [1] limit and
        // [2] an optional search. Any other count posts an empty map.
        if (params.length == 3) {
            mapParams.put("uid", uid);
            mapParams.put("page", params[0]);
            mapParams.put("limit", params[1]);
			if (params[2] != null) {
				mapParams.put("search", params[2]);
			}
        }
        String url = httpUtils.getHost() + "services/lexin/course/user/" + uid + "/resource";
        return doPost(context, url, mapParams);
	}

	@Override
	public String perfectPerInfo(Context context, String... params) throws HttpException {
		initBeans(context);
		String url = baseUrl + "/user/"+uid+"/update/baseinfo";
		Map<String, Object> mapParams = new HashMap<>();
		mapParams.put("uid", uid);
		// params[0] is the name and params[1] the user number; both must be present.
		mapParams.put("name", params[0]);
		mapParams.put("userno", params[1]);
		return doPost(context, url, mapParams);
	}

	@Override
	public String joinChildrenClass(Context context, String code, String relation)
			throws HttpException {
		initBeans(context);
		// The class code goes into the path and the relation into the query.
		String url = baseUrl + "/user/" +uid+ "/join/" + code +"/child";
		Map<String, Object> mapParams = new HashMap<>();
		mapParams.put("relation", relation);
		return doGet(context, url, mapParams);
	}

	@Override
	public String joinMyClass(Context context, String code) throws HttpException {
		initBeans(context);
		String url = baseUrl + "/teacher/"+uid+"/classes";
		return doGet(context, url, null);
	}

	@Override
	public String getGrowthRecord(Context context, String year) throws HttpException {
		initBeans(context);
		String url = baseUrl + "/course/user/"+uid+"/view/child/record";
		Map<String, Object> mapParams = new HashMap<>();
		mapParams.put("uid", uid);
		if(!StringUtils.isEmpty(year)) {
			mapParams.put("year", year);
		}
		return doGet(context, url, mapParams);
	}

	@Override
	public String loadPersonalInfo(Context context) throws HttpException {
		initBeans(context);
		String url = baseUrl + "/u/"+uid+"/info";
		return doGet(context, url, null);
	}

	@Override
	public String loadTaWeiKeItems(Context context, String... params)
			throws HttpException {
		initBeans(context);
		Map<String, Object> mapParams = new HashMap<String, Object>();
        String url;
        mapParams.put("page", params[0]);
        mapParams.put("limit", params[1]);
		// There are two parameter layouts, chosen by AppContext's course-structure flag. The new
		// layout reads [2] levelId, [3] subjectId, [4] versionId, [5] gradeId and [6] search, so
		// it needs seven values and skips empty strings. The old layout reads [2] subjectId, [3]
		// grade, [4] levelId and [5] search, so it needs six values and skips only nulls; an empty
		// string is still sent.
		if (AppContext.getInstance().isNewStructCourse()) {
			url = baseUrl + "/course/micro/"+uid+"/struct/list";
        	if (!StringUtils.isEmpty(params[2]))
        	{
        		mapParams.put("levelId", params[2]);
        	}
			if (!StringUtils.isEmpty(params[3]))
			{
				mapParams.put("subjectId", params[3]);
			}
			if (!StringUtils.isEmpty(params[4]))
			{
				mapParams.put("versionId", params[4]);
			}
			if (!StringUtils.isEmpty(params[5]))
			{
				mapParams.put("gradeId", params[5]);
			}
			if (!StringUtils.isEmpty(params[6]))
			{
				// The search text is URL-encoded here, before formatUrl adds it to the query.
				mapParams.put("searchParam", StringUtils.encodeURL(params[6]));
			}
        }
		else
		{
			url = baseUrl + "/courseMicro/"+uid+"/list";
			if (params[2] != null) {
				mapParams.put("subjectId", params[2]);
			}
			if (params[3] != null) {
				mapParams.put("grade", params[3]);
			}
			if (params[4] != null) {
				mapParams.put("levelId", params[4]);
			}
			if (params[5] != null) {
				mapParams.put("searchParam", StringUtils.encodeURL(params[5]));
			}
		}
		// Set after either branch, so teacherId is always the current uid.
		mapParams.put("teacherId", uid);
		return doGet(context, url, mapParams);
	}

	@Override
	public String loadHomeWeiKeItems(Context context, int page, int limit)
			throws HttpException {
		initBeans(context);
		String url = baseUrl + "/course/user/"+uid+"/micro/view/list";
		Map<String, Object> mapParams = new HashMap<String, Object>();
        mapParams.put("page", page);
        mapParams.put("limit", limit);
		mapParams.put("uid", uid);
        return doGet(context, url, mapParams);
	}

	@Override
	public String loadSituations(Context context,String minIdNotIncludeSelf, String maxIdNotIncludeSelf,
								 int limit) throws HttpException {
		initBeans(context);
		String url = baseUrl + "/course/user/"+uid+"/child/status/list";
		HashMap<String, Object> params = new HashMap<>();
		// limit is always sent, and each bound is left out when empty, so with both bounds empty
		// only limit goes out.
		params.put("limit",limit);
		if(!StringUtils.isEmpty(minIdNotIncludeSelf)){
			params.put("minIdNotIncludeSelf",minIdNotIncludeSelf);
		}
		if (!StringUtils.isEmpty(maxIdNotIncludeSelf)) {
			params.put("maxIdNotIncludeSelf",maxIdNotIncludeSelf);
		}
		return doGet(context, url, params);
	}

	@Override
	public String getBehaviorEvaluateList(Context context, String studentId,String date) throws HttpException {
		initBeans(context);
		// studentId is placed in the path even when empty, but it is added as a parameter only
		// when non-empty.
		String url = baseUrl + "/behavior/user/"+uid+"/evaluate/"+studentId+"/list";
		Map<String, Object> params = new HashMap<>();
		if(!StringUtils.isEmpty(studentId)){
			params.put("studentId",studentId);
		}
		if (!StringUtils.isEmpty(date)) {
			params.put("date",date);
		}
		return doGet(context, url, params);
	}

	@Override
	public String getClassEvaluateRanking(Context context, String classId,String date)
			throws HttpException {
		initBeans(context);
		String url = baseUrl + "/behavior/"+uid+"/class/"+classId+"/ranking";
		Map<String, Object> params = new HashMap<>();
		if(!StringUtils.isEmpty(classId)){
			params.put("studentId",classId);
		}
		if (!StringUtils.isEmpty(date)) {
			params.put("date",date);
		}
		return doGet(context, url, params);
	}

	@Override
	public String saveVideoPlayHistory(Context context, Object... objects) throws HttpException {
		initBeans(context);
		String url = baseUrl + "/resource/saveVideoPlayHistory";
		Map<String, Object> params = new HashMap<>();
		params.put("uid",uid);
		// objects needs at least three entries, [0] uuid, [1] resourceModuleId and [2] seconds,
		// which are put into the map as given.
		params.put("uuid",objects[0]);
		params.put("resourceModuleId",objects[1]);
		params.put("seconds",objects[2]);
		// Logs at error level with the uid and all three values on every call.
		LogUtils.e("saveVideoPlayHistory"+uid+","+objects[0]+","+objects[1]+","+objects[2]);
		return doGet(context, url, params);
	}

	@Override
    public String learningBeanConfig(Context context) throws HttpException{
		initBeans(context);
		String url = baseUrl + "/charge/"+uid+"/lb/config";
		Map<String, Object> params = new HashMap<>();
		params.put("uid",uid);
		return doGet(context, url, params);
	}
	
	@Override
    public String loadBillRecord(Context context, Integer... params) throws HttpException{
		initBeans(context);
		
		// Five Integer values are unboxed here: [0] latest, [1] year, [2] month, [3] page and [4]
		// limit. A null entry throws NullPointerException.
		int latest = params[0];
		int year = params[1];
		int month = params[2];
		int page = params[3];
		int limit = params[4];
		String url = baseUrl + "/charge/"+uid+"/lb/record/list";
		Map<String, Object> mapParams = new HashMap<>();
		mapParams.put("uid",uid);
		// A positive latest replaces the month filter. With latest 5, only latest=5 is sent; with
		// latest 0, year and month are sent instead.
		if(latest > 0){
			mapParams.put("latest",latest);
		}else{
			mapParams.put("year",year);
			mapParams.put("month",month);
		}
		mapParams.put("page",page);
		mapParams.put("limit",limit);
		
		return doGet(context, url, mapParams);
	}

	@Override
	public String loadTradeNo(Context context, String id, String payBy)
			throws HttpException {
		initBeans(context);
		String url = baseUrl + "/charge/"+uid+"/lb/recharge";
		Map<String, Object> mapParams = new HashMap<>();
		mapParams.put("uid", uid);
		mapParams.put("id", id);
		mapParams.put("payBy", payBy);
		return doPost(context, url, mapParams);
	}

	@Override
	public String recharge(Context context,
			String id) throws HttpException {
		initBeans(context);
		// The id goes into both the path and the parameters.
		String url = baseUrl + "/charge/"+uid+"/lb/check/"+id+"/recharge";
		Map<String, Object> params = new HashMap<>();
		params.put("uid",uid);
		params.put("id", id);
		return doGet(context, url, params);
	}

	private void initBeans(Context context) {
		// The context argument is not read here, which is why getYoyaUri can pass null. Bean
		// lookup, host and user id are all captured on the first call only.
		if(httpUtils == null) {
			httpUtils = (HttpUtils) BeanFactoryProxy.getBean("httpUtils");
			baseUrl = httpUtils.getHost() + "services/lexin";
			uid = AppContext.getInstance().getHost().getId();
		}
	}
	
	/**
	 * Neither doGet nor the doPost overloads call initBeans, so httpUtils must already be set. A
	 * null or empty map leaves the URL unchanged; otherwise formatUrl merges the parameters into
	 * it.
	 */
	public String doGet(Context context,String url, Map<String, Object> params) throws HttpException {
		if(params != null && params.size() > 0){
			url = httpUtils.formatUrl(url, params);
		}
		return httpUtils.httpGetForString(context, url);
	}
	
	public String doPost(Context context,String url, Map<String, Object> params,
                         Map<String, File> files, RequestCallBackHandler callBackHandler)throws HttpException  {
		// Passes the file map and callback handler through to HttpUtils.
		return httpUtils.httpPostForString(context, url, params, files, callBackHandler);
	}
	
	public String doPost(Context context,String url, Map<String, Object> params)throws HttpException  {
		return httpUtils.httpPostForString(context, url, params,null);
	}

	@Override
	public String getYoyaUri(String resid) throws HttpException {
		// No Context is given, so initBeans gets null and the request uses the application
		// instance. The resource id and uid both go into the path, and no body parameters are
		// sent.
		this.initBeans(null);
		String url = baseUrl + "/course/play/yoya/"+resid+"/"+uid;
		return doPost(AppContext.getInstance(), url, null);
	}

}
