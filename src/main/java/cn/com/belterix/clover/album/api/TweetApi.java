package cn.com.belterix.clover.album.api;

import android.content.Context;

import cn.com.belterix.clover.album.AlbumConnectException;

import java.io.File;

/**
 * 说明：动态相关API接口（投票、封面、广告、启动页）
 */
public interface TweetApi {
	//刷新投票结果, params[0]: voteId
	String refreshVoteResult(Context context, String... params) throws AlbumConnectException;
	//更换封面, params[0]: front (optional)
	String UpdateBackPicture(Context context, File file, String... params) throws AlbumConnectException;
	//广告, params[0]: path segment, params[1]: role
	String loadAdInfo(Context context, String... params) throws AlbumConnectException;
	//启动页图片, params: schoolId, width, height, loadingLatestTime[, fileName]
	boolean getSplashImage(Context context, String... params) throws AlbumConnectException;
}
