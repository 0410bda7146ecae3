package cn.com.belterix.clover.album.api;

import cn.com.belterix.exception.HttpException;

/**
 * 说明：应用中心API接口（应用消息、应用分类、H5应用）
 */
public interface CourseApi {
	//应用消息列表, appId null means all apps
	String getAppMsgs(int page, int pageLimit, String appId) throws HttpException;
	//应用分类
	String getAppCategory() throws HttpException;
	//应用子分类
	String getChildAppCategory(String categoryId) throws HttpException;
	//H5应用
	String getApps() throws HttpException;
}
