/*
 * Fetches a profile from QzoneApi.findProfile with all params passed through, logs the raw JSON at
 * error level, and parses it with ProfileBuilder into a ProfileModle. A connection error is
 * published to BaseTask, and the task returns null.
 */
package cn.com.belterix.clover.album.task;

import android.content.Context;

import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.api.QzoneApi;
import cn.com.belterix.clover.album.api.QzoneApiImpl;
import cn.com.belterix.clover.album.api.builder.ProfileBuilder;
import cn.com.belterix.clover.album.model.ProfileModle;

import com.lidroid.xutils.util.LogUtils;

public class FindProfileTask extends BaseTask<String, ProfileModle>{
	
	public FindProfileTask(Context mContext) {
		super(mContext);
	}

	@Override
	protected ProfileModle doInBackground(String... params) {
		QzoneApi service = new QzoneApiImpl();
		try {
			String json = service.findProfile(mContext, params);
			LogUtils.e(json);
			ProfileBuilder builder = new ProfileBuilder();
			ProfileModle modle = builder.build(json);
			return modle;
		} catch (AlbumConnectException e) {
			publishProgress(e);
		}
		return null;
	}

}
