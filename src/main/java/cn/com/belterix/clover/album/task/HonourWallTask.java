/*
 * Calls QzoneApiImpl.findHonourWall and turns the reply into a HonourWallModle through
 * HonourWallBuilder. Both steps report failure as AlbumConnectException, which is published and
 * leaves the result null.
 */
package cn.com.belterix.clover.album.task;

import android.content.Context;

import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.api.QzoneApi;
import cn.com.belterix.clover.album.api.QzoneApiImpl;
import cn.com.belterix.clover.album.api.builder.HonourWallBuilder;
import cn.com.belterix.clover.album.model.HonourWallModle;

/**
 * Loads the honour wall of the user whose id is params[0].
 */
public class HonourWallTask extends BaseTask<String, HonourWallModle> {

	public HonourWallTask(Context mContext) {
		super(mContext);
	}

	@Override
	protected HonourWallModle doInBackground(String... params) {
		QzoneApi service = new QzoneApiImpl();
		try {
			// The whole params array is passed on, so any extra values reach the API as given.
			String json = service.findHonourWall(mContext, params);
			HonourWallBuilder builder = new HonourWallBuilder();
			return builder.build(json);
		} catch (AlbumConnectException e) {
			publishProgress(e);
		}
		return null;
	}

}
