/*
 * Declares the network calls behind the classroom features, from homework and exams to
 * learning-bean charging and video play history. Most methods take an Android Context and return
 * the server's response body as a raw String. Failures surface as HttpException, except
 * getExamClasses, which throws AlbumConnectException. syncGroupFile returns nothing and reports
 * through its callback handler, and getYoyaUri takes no Context at all. The varargs methods depend
 * on fixed argument positions that ClassRoomApiImpl reads.
 */
package cn.com.belterix.clover.album.api;

import android.content.Context;

import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.exception.HttpException;

import com.lidroid.xutils.http.callback.RequestCallBackHandler;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * 说明：课堂资源API接口
 */
public interface ClassRoomApi {
	//上传作业
	String uploadHomework(Context context, String id, String content, LinkedHashMap<String, File> files, LinkedList<String> filenames, String uuid) throws HttpException;
	//加载考试班级
	String getExamClasses(Context context, String id) throws AlbumConnectException;
	//加载通讯录
	String loadContacts(Context context) throws HttpException;
	//同步群文件
	void syncGroupFile(Context context, String forumId, String fieldId, List<File> files, RequestCallBackHandler callBack) throws HttpException;
	//成绩列表
	String loadExamResults(Context context, String... strings) throws HttpException;
	//加载班级成员
	String loadClassMembers(Context context, String classId) throws HttpException;
	//加载课程信息
	String loadTaCourseInfo(Context context) throws HttpException;
	//加载日程信息
	String loadSchedulerInfo(Context context) throws HttpException;
	//加载微课
	String loadTaWeiKeItems(Context context,String... params) throws HttpException;
	//加载微课
	String loadHomeWeiKeItems(Context context, int page, int limit) throws HttpException;
	//加载学习资源
	String loadTaResource(Context context, String... params) throws HttpException;
	//完善个人信息
	String perfectPerInfo(Context context, String... params) throws HttpException;
	//加入孩子班级
	String joinChildrenClass(Context context, String code, String relation) throws HttpException;
	//加入我的班级
	String joinMyClass(Context context, String code) throws HttpException;
	//成长记录
	String getGrowthRecord(Context context, String year) throws HttpException;
	//加载成绩
	String loadScore(Context context, String... params) throws HttpException;
	//加载个人信息
	String loadPersonalInfo(Context context) throws HttpException;
	//加载近况
	String loadSituations(Context context, String minIdNotIncludeSelf,String maxIdNotIncludeSelf,int limit) throws HttpException;
	//行为评价
	String getBehaviorEvaluateList(Context context,String studentId,String date)throws HttpException;

	//行为评价班级排名
	String getClassEvaluateRanking(Context context, String classId, String date)throws HttpException;
	
	//获取学豆配置
	String learningBeanConfig(Context context) throws HttpException;
	
	//账户流水纪录
	String loadBillRecord(Context context, Integer... params) throws HttpException;

	//获取tradeNo
	String loadTradeNo(Context context, String id, String payBy) throws HttpException;

	/**
	 * 充值操作
	 */
	String recharge(Context context, String id) throws HttpException;

	/**
	 * 获取优芽的url
	 */
	String getYoyaUri(String resid) throws HttpException;

	/**
	 * ClassRoomApiImpl reads three positional values: objects[0] as uuid, objects[1] as
	 * resourceModuleId and objects[2] as seconds. Fewer than three values throws
	 * ArrayIndexOutOfBoundsException.
	 */
	String saveVideoPlayHistory(Context context, Object... objects) throws HttpException;
}
