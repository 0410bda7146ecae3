package cn.com.belterix.clover.album.api;

import android.content.Context;

import cn.com.belterix.clover.album.AlbumConnectException;

/**
 * 说明：注册API接口（注册、验证、搜索学校、加入学校）
 */
public interface RegisterApi {
	//注册账号, params[0]: mobile, params[1]: username, params[2]: password
	String registerAccout(Context context, boolean registParent, String... params) throws AlbumConnectException;
	//加入学校, params[0]: schoolId
	String joinSchoolById(Context context, String... params) throws AlbumConnectException;
	//验证手机号
	String validateMobile(Context context, String mobile) throws AlbumConnectException;
	//验证手机号及验证码
	String validateMobile(Context context, String mobile, String captcha) throws AlbumConnectException;
	//验证用户名
	String validateUsername(Context context, String username) throws AlbumConnectException;
	//搜索学校, params[0]: school name
	String searchSchool(Context context, String... params) throws AlbumConnectException;
}
