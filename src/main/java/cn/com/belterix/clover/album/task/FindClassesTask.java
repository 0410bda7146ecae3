/*
 * Asks ClassRoomApiImpl for the class list in the background, parses the JSON array into
 * ClassModel entries with Gson and returns them. A network or parse failure is passed to
 * publishProgress as an AlbumConnectException, and the result is then null.
 */
package cn.com.belterix.clover.album.task;

import android.content.Context;

import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.api.ClassRoomApi;
import cn.com.belterix.clover.album.api.ClassRoomApiImpl;
import cn.com.belterix.clover.album.model.ClassModel;
import cn.com.belterix.exception.HttpException;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * Loads the classes of the host teacher. params[0] is handed on as the class code, which the
 * teacher's class list does not use.
 */
public class FindClassesTask extends BaseTask<String, List<ClassModel>> {

	public FindClassesTask(Context mContext) {
		super(mContext);
	}

	@Override
	protected List<ClassModel> doInBackground(String... params) {
		ClassRoomApi service = new ClassRoomApiImpl();
		try {
			// With no params, the code passed on is null.
			String json = service.joinMyClass(mContext, params.length > 0 ? params[0] : null);
			// A reply that is JSON but not an array makes Gson throw JsonSyntaxException, which
			// the second catch handles.
			return new Gson().fromJson(json, new TypeToken<List<ClassModel>>() {}.getType());
		} catch (HttpException e) {
			publishProgress(new AlbumConnectException(e.getMessage(), e));
		} catch (JsonSyntaxException e) {
			publishProgress(new AlbumConnectException(e.getMessage(), e));
		}
		return null;
	}

}
