/*
 * Fetches the current user's private message list as a raw server string through the shared
 * HttpUtils bean. loadLetters first fills httpUtils, baseUrl and uid if they are still unset, then
 * builds the list URL and parameters. It sends a GET through doGet, always with the application
 * instance as Context.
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
 * 说明：私信
 */
public class LettersApiImpl implements LettersApi{
	
	private HttpUtils httpUtils;
	private String baseUrl;		
	/**
	 * Read once in initBeans, so a later change of the host user is not seen by this instance.
	 */
	private String uid;
	
	@Override
	public String loadLetters(int page, int limit, int readed) throws HttpException {
		initBeans(AppContext.getInstance());
		final String url = baseUrl + "/pm/get/"+uid+"/list";
		Map<String, Object> params = new HashMap<>();
		params.put("uid", uid);
		params.put("page", page);
		params.put("limit", limit);
		// Any negative readed, such as -1, leaves the read filter out; a value of 0 or above is
		// sent as given.
		if(readed > -1) {
			params.put("readed", readed);
		}
		return doGet(AppContext.getInstance(), url, params);
	}
	
	private void initBeans(Context context) {
		if(httpUtils == null) {
			httpUtils = (HttpUtils) BeanFactoryProxy.getBean("httpUtils");
			baseUrl = httpUtils.getHost() + "services/lexin";
			uid = AppContext.getInstance().getHost().getId();
		}
	}
	
	public String doGet(Context context,String url, Map<String, Object> params) throws HttpException {
		if(params != null && params.size() > 0){
			url = httpUtils.formatUrl(url, params);
		}
		return httpUtils.httpGetForString(context, url);
	}
	
}
