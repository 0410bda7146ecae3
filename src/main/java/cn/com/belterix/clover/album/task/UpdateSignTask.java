/*
 * Runs the sign update in the background: the task's parameters go to the API's updateSign call
 * and the returned JSON string is the result.
 */
package cn.com.belterix.clover.album.task;

import android.content.Context;

import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.api.QzoneApi;
import cn.com.belterix.clover.album.api.QzoneApiImpl;

public class UpdateSignTask extends BaseTask<String, String> {
	
	public UpdateSignTask(Context mContext) {
		super(mContext);
	}

	@Override
	protected String doInBackground(String... params) {
		QzoneApi service = new QzoneApiImpl();
		String json = null;
		try {
			json = service.updateSign(mContext, params);
		} catch (AlbumConnectException e) {
			// A connection failure is handed to publishProgress, and the method then returns null.
			publishProgress(e);
		}
		return json;
	}
}
