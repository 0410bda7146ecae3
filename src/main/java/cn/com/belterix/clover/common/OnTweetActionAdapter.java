/*
 * Default tweet action listener. Every callback is a no-op except the gallery click, so a subclass
 * overrides only what it needs. A gallery click opens the gallery screen at the clicked picture,
 * with local file paths for cached tweets or server-built URLs for posted ones.
 */
package cn.com.belterix.clover.common;

import android.content.Context;
import android.content.Intent;

import cn.com.belterix.clover.common.gallery.GalleryParam;
import cn.com.belterix.clover.common.gallery.GalleryType;
import cn.com.belterix.clover.common.listener.OnTweetActionListener;
import cn.com.belterix.clover.manager.utils.Constants;
import cn.com.belterix.clover.model.TweetItem;
import cn.com.belterix.clover.view.GalleryViewActivity;
import cn.com.belterix.tweet.entity.Attachment;

import com.media.FoxBitmap;
import com.tools.HttpUtils;

import java.util.ArrayList;

public class OnTweetActionAdapter implements OnTweetActionListener {

	private Context mContext;
	
	public OnTweetActionAdapter(Context context) {
		this.mContext = context;
	}
	
	@Override
	public void onTweetClicked(TweetItem item, int position) {
	}

	@Override
	public void onStartPlayButtonClicked(TweetItem item,int position) {
		
		
	}

	@Override
	public void onPauseButtonClicked(TweetItem item,int position) {
		
		
	}

	@Override
	public void onPlayButtonClicked(TweetItem item,int position) {
		
		
	}

	@Override
	public void onLinkButtonClicked(Attachment item) {
		
		
	}

	@Override
	public void onFileButtonClicked(Attachment item) {
		
		
	}

	@Override
	public void onGalleryItemClicked(int position, TweetItem item) {
		
		// A cached tweet's pictures are still local, so each picture's uri is used as a file path
		// and the gallery opens in chat-image mode.
		if(item.isCache()){
			
			ArrayList<GalleryParam> relsofparam = new ArrayList<GalleryParam>();
			
			for(FoxBitmap fb:item.getPictures()){
				GalleryParam gp = new GalleryParam();
				gp.setFilePath(fb.getUri());
				relsofparam.add(gp);
			}
			
			Intent in = new Intent(mContext, GalleryViewActivity.class);
			// The list is passed as a Serializable extra, so every GalleryParam must be
			// serializable for the Intent to be delivered.
			in.putExtra("galleryParams", relsofparam);
			// defIndex is the picture the gallery shows first.
			in.putExtra("defIndex", position);
			in.putExtra("type", GalleryType.chatImages.getType());
			mContext.startActivity(in);
			// Returns so the remote-URL path below does not also start the gallery.
			return;
		}
		
		Intent intent = new Intent(mContext,GalleryViewActivity.class);
		// The host for every picture URL comes from the shared httpUtils bean.
		HttpUtils httpUtils = (HttpUtils) BeanFactoryProxy.getBean(BeanFactoryProxy.HTTP_U);
		ArrayList<GalleryParam> gp = new ArrayList<GalleryParam>();
		for (int i = 0; i < item.getPictures().size(); i++) {
			GalleryParam param = new GalleryParam();
			FoxBitmap fb = item.getPictures().get(i);
			// Each picture gets a thumbnail, display and original URL. The original URL is built
			// from the picture id only.
			param.setThumbUrl(Constants.buildThumbPictureUrl(httpUtils.getHost(), fb));
			param.setUrl(Constants.buildPictureUrl(httpUtils.getHost(), fb));
			param.setOrgiUrl(Constants.buildOriginPictureUrl(httpUtils.getHost(), fb.getId()));
			gp.add(param);
		}
		intent.putExtra("galleryParams", gp);
		intent.putExtra("defIndex", position);
		// Tweet-image mode marks these entries as remote URLs rather than local files.
		intent.putExtra("type", GalleryType.tweetImages.getType());
		mContext.startActivity(intent);

	}

	@Override
	public void onOperationsShow(TweetItem item,int position) {
		
		
	}

	@Override
	public void onVoteButtonClicked(String oldId, String newId, TweetItem newTweetItem, int position) {
		
		
	}

}
