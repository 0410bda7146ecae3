package cn.com.belterix.clover.album.api;

import android.content.Context;

import cn.com.belterix.exception.HttpException;

import com.lidroid.xutils.http.callback.RequestCallBackHandler;

import java.io.File;
import java.util.List;

/**
 * 说明：群组API接口（群相册）
 */
public interface GroupApi {
	//上传图片到群相册
	String groupUpPicture(Context context, String forumId, String fieldId, String albumId, String name,
			String description, List<File> attachments, RequestCallBackHandler handler) throws HttpException;
	//群相册列表
	String loadGroupAlbums(Context context, String forumId, String fieldId, String page, String limit) throws HttpException;
}
