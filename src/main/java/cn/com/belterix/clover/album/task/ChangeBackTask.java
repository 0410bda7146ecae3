/*
 * Uploads a back picture through TweetApi: params are a File plus an optional String, which select
 * the two- or one-argument UpdateBackPicture call, and the server's reply string is the result.
 */
package cn.com.belterix.clover.album.task;

import android.content.Context;

import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.api.TweetApi;
import cn.com.belterix.clover.album.api.TweetApiImpl;

import java.io.File;

public class ChangeBackTask extends BaseTask<Object, String>{
	
	public ChangeBackTask(Context mContext){
		super(mContext);
	}

	@Override
	protected String doInBackground(Object... params) {
		TweetApi service = new TweetApiImpl();
		try {
			if(params.length == 2){
				return service.UpdateBackPicture(mContext, (File)params[0], (String)params[1]);
			}else if(params.length == 1){
				return service.UpdateBackPicture(mContext, (File)params[0]);
			}
		} catch (AlbumConnectException e) {
			publishProgress(e);
		}
		// Any other number of params skips the request, and onPostExecute reports the null as a
		// failure.
		return null;
	}

}
