package cn.com.belterix.clover.album.api;

import android.content.Context;

import cn.com.belterix.clover.album.AlbumConnectException;

/**
 * 说明：个人空间API接口（资料、签名、荣誉墙）
 */
public interface QzoneApi {
	//个人资料, params[0]: suid
	String findProfile(Context context, String... params) throws AlbumConnectException;
	//更新签名, params[0]: sign
	String updateSign(Context context, String... params) throws AlbumConnectException;
	//荣誉墙, params[0]: suid
	String findHonourWall(Context context, String... params) throws AlbumConnectException;
}
