/*
 * Fetches one page of a group's albums through GroupApiImpl and parses it into GroupAlbumModel.
 * HTTP and JSON errors go to publishProgress as AlbumConnectException, and the result is then
 * null.
 */
package cn.com.belterix.clover.album.task;

import android.content.Context;

import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.api.GroupApi;
import cn.com.belterix.clover.album.api.GroupApiImpl;
import cn.com.belterix.clover.album.model.GroupAlbumModel;
import cn.com.belterix.exception.HttpException;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

/**
 * Loads the albums of a group: params are forumId, fieldId, page and limit.
 */
public class GetGroupAlbumTask extends BaseTask<Long, GroupAlbumModel> {

	public GetGroupAlbumTask(Context mContext) {
		super(mContext);
	}

	@Override
	protected GroupAlbumModel doInBackground(Long... params) {
		GroupApi service = new GroupApiImpl();
		try {
			// All four params must be present; each Long is sent as its decimal text, so page 2
			// with limit 20 becomes "2" and "20".
			String json = service.loadGroupAlbums(mContext, String.valueOf(params[0]), String.valueOf(params[1]),
					String.valueOf(params[2]), String.valueOf(params[3]));
			return new Gson().fromJson(json, GroupAlbumModel.class);
		} catch (HttpException e) {
			publishProgress(new AlbumConnectException(e.getMessage(), e));
		} catch (JsonSyntaxException e) {
			publishProgress(new AlbumConnectException(e.getMessage(), e));
		}
		return null;
	}

}
