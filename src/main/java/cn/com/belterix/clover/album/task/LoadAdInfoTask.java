/*
 * Loads advertisements with TweetApi.loadAdInfo using params[0] and params[1], so callers must
 * pass at least two strings. The reply is parsed into a list by AdvertisementBuilder, and errors
 * are published and yield null.
 */
package cn.com.belterix.clover.album.task;

import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.api.TweetApi;
import cn.com.belterix.clover.album.api.TweetApiImpl;
import cn.com.belterix.clover.album.api.builder.AdvertisementBuilder;
import cn.com.belterix.clover.entity.Advertisement;

import java.util.List;

public class LoadAdInfoTask extends BaseTask<String, List<Advertisement>> {

	@Override
	protected List<Advertisement> doInBackground(String... params) {
		TweetApi service = new TweetApiImpl();
		try {
			String ad = service.loadAdInfo(mContext, params[0], params[1]);
			AdvertisementBuilder builder = new AdvertisementBuilder();
			List<Advertisement> ads = builder.build(ad);
			return ads;
		} catch (AlbumConnectException e) {
			publishProgress(e);
		}
		return null;
	}
}
