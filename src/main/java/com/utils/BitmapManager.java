/*
 * Loads images into views through the shared Universal Image Loader singleton, choosing preset
 * display options (placeholder drawable, memory/disk caching, RGB_565 decoding, optional rounded
 * corners) for each kind of picture, and offers helpers to query or drop cached copies. The three
 * preset option sets are built once in the constructor and reused on every call, while a few
 * methods build one-off options per call. The library singleton must already be initialized with a
 * configuration before any method here runs. loadFrontCover and clearFrontCache must derive the
 * same target size so that the memory cache key one writes is the key the other removes.
 */
package com.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import cn.com.belterix.clover.album.tools.UIhelper;

import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.melvirix.R;

import java.io.File;

/**
 * 注意:
 * 显示头像图片的背景为圆角矩形!!!<br>
 * 这里主要处理图片通过网络路径来获取图片(借助第三方开源框架:UniversalImageLoader)<br>
 */
public class BitmapManager {
	
	public final static String TAG = "FoxUtils-BitmapManager";
	
	/**
	 * Corner radius in pixels handed to every RoundedBitmapDisplayer created here, so avatars,
	 * group icons and no-cache images share one rounded look.
	 */
	private static final int corner_Radius = 12;
	
	/**
	 * Built once in the constructor and shared by displayAvatarImage and by the fallback branch of
	 * displayRoundImage.
	 */
	private DisplayImageOptions defaultAvatarOptions;
	private DisplayImageOptions defaultForumAvatarOptions;
	private DisplayImageOptions defaultOptions;
	
	public BitmapManager(){
		
		defaultAvatarOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.default_avatar)// 设置图片在下载期间显示的图片
		.showImageForEmptyUri(R.drawable.default_avatar)// 设置图片Uri为空或是错误的时候显示的图片
		.showImageOnFail(R.drawable.default_avatar)// 设置图片加载/解码过程中错误时候显示的图片
		.cacheInMemory(true)// 设置下载的图片是否缓存在内存中
		.cacheOnDisk(true)// 设置下载的图片是否缓存在SD卡中
		.bitmapConfig(Bitmap.Config.RGB_565)// 设置图片的解码类型
		.displayer(new RoundedBitmapDisplayer(corner_Radius))
		.build();// 创建配置过得DisplayImageOption对象
		
		defaultForumAvatarOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.interaction_group)// 设置图片在下载期间显示的图片
		.showImageForEmptyUri(R.drawable.interaction_group)// 设置图片Uri为空或是错误的时候显示的图片
		.showImageOnFail(R.drawable.interaction_group)// 设置图片加载/解码过程中错误时候显示的图片
		.cacheInMemory(true)// 设置下载的图片是否缓存在内存中
		.cacheOnDisk(true)// 设置下载的图片是否缓存在SD卡中
		.bitmapConfig(Bitmap.Config.RGB_565)// 设置图片的解码类型
		.displayer(new RoundedBitmapDisplayer(corner_Radius))
		.build();// 创建配置过得DisplayImageOption对象
		
		// Unlike the two avatar presets, this one has no rounded displayer and honours EXIF
		// orientation, so photos keep their rectangular shape and rotation.
		defaultOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.half_rect_bg)
		.showImageForEmptyUri(R.drawable.half_rect_bg)
		.showImageOnFail(R.drawable.half_rect_bg)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.considerExifParams(true)
		.bitmapConfig(Bitmap.Config.RGB_565).build();
	}
	
	/**
	 * The local, assets and drawable loaders only add a URI scheme prefix and then go through
	 * displayImage, so they share defaultOptions and its caching.
	 */
	public void loadBitmapFromLocal(String filePath,ImageView imageView){
		displayImage(ImageDownloader.Scheme.FILE.wrap(filePath), imageView);
	}
	
	public void loadBitmapFromAssets(String filePath,ImageView imageView){
		displayImage(ImageDownloader.Scheme.ASSETS.wrap(filePath), imageView);
	}
	
	public void loadBitmapFromDrawable(int resId,ImageView imageView){
		// The resource id is turned into text because the scheme wrapper takes a string, e.g. id
		// 2131165184 becomes a drawable-scheme URI ending in that number.
		displayImage(ImageDownloader.Scheme.DRAWABLE.wrap(resId + ""), imageView);
	}
	
	/**
	 * description: 用户头像
	 */
	public void displayAvatarImage(String url,final ImageView imageView){
		ImageLoader.getInstance().displayImage(url, imageView,defaultAvatarOptions);
	}
	
	/**
	 * description: 圈子组图标
	 */
	public void displayForumAvatarImage(String url,final ImageView imageView){
		ImageLoader.getInstance().displayImage(url, imageView, defaultForumAvatarOptions);
	}
	
	/**
	 * description: 显示普通图片
	 */
	public void displayImage(String url,ImageView imageView){
		ImageLoader.getInstance().displayImage(url, imageView, defaultOptions);
	}
	
	public void displayImage(String url,ImageAware imageAware){
		ImageLoader.getInstance().displayImage(url, imageAware, defaultOptions);
	}

	/**
	 * description: 显示网络图片,需要用户提供 DisplayImageOptions
	 */
	public void displayImage(String url,ImageView imageView,DisplayImageOptions options){
		ImageLoader.getInstance().displayImage(url, imageView, options);
	}
	
	public void displayAdPic(ImageView imageView,String url,BitmapDisplayer callback){
		
		// Options are rebuilt on each call because the caller supplies its own displayer; memory
		// caching is off, so repeated ads are served from the disk copy instead.
		DisplayImageOptions adOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.default_avatar)// 设置图片在下载期间显示的图片
		.showImageForEmptyUri(R.drawable.default_avatar)// 设置图片Uri为空或是错误的时候显示的图片
		.showImageOnFail(R.drawable.default_avatar)// 设置图片加载/解码过程中错误时候显示的图片
		.cacheInMemory(false)// 设置下载的图片是否缓存在内存中
		.cacheOnDisk(true)// 设置下载的图片是否缓存在SD卡中
		.bitmapConfig(Bitmap.Config.RGB_565)// 设置图片的解码类型
		.displayer(callback)
		.build();// 创建配置过得DisplayImageOption对象
		
		ImageLoader.getInstance().displayImage(url, imageView, adOptions);
	}
	
	/**
	 * description: loadBitmap filter cache...
	 */
	public void loadNoCacheBitmap(String url,ImageView imageView){
		// No placeholder drawables are set, so the view keeps whatever it showed until the
		// download finishes, and nothing is stored in memory or on disk.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
		.cacheInMemory(false)// 设置下载的图片是否缓存在内存中
		.cacheOnDisk(false)// 设置下载的图片是否缓存在SD卡中
		.bitmapConfig(Bitmap.Config.RGB_565)// 设置图片的解码类型
		.displayer(new RoundedBitmapDisplayer(corner_Radius))
		.build();// 创建配置过得DisplayImageOptions对象
		ImageLoader.getInstance().displayImage(url, imageView, options);
	}
	
	/**
	 * description: 需要考虑到in memory cache 和 on disk cache ...
	 */
	public void displayRoundImage(String url,ImageView imageView,int defRes){
		// A positive resource id gets its own placeholder with memory-only caching; zero or a
		// negative value falls back to the avatar preset, which also caches on disk.
		if(defRes > 0){
			DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showImageOnLoading(defRes)
			.showImageForEmptyUri(defRes)
			.showImageOnFail(defRes)
			.cacheInMemory(true)
			.cacheOnDisk(false)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.displayer(new RoundedBitmapDisplayer(corner_Radius))
			.build();
			ImageLoader.getInstance().displayImage(url, imageView, options);
		}else{
			ImageLoader.getInstance().displayImage(url, imageView, defaultAvatarOptions);
		}
	}
	
	/**
	 * @param url 背景图路径 
	 */
	public void clearFrontCache(Context context,String url){
		// The width and height here must equal those reported by the ImageViewAware in
		// loadFrontCover, since the memory key is the URL plus a size suffix; a different size
		// would remove nothing.
		int w = UIhelper.getScreenWidth();
		int h = context.getResources().getDimensionPixelSize(R.dimen.personal_cover_height);
		ImageSize targetSize = new ImageSize(w, h);
		String memoryCacheKey = MemoryCacheUtils.generateKey(url, targetSize);
		ImageLoader.getInstance().getMemoryCache().remove(memoryCacheKey);
		// The disk cache is keyed by the bare URL, without a size, so the same url argument
		// removes the file.
		ImageLoader.getInstance().getDiskCache().remove(url);
	}
	
	@SuppressWarnings("deprecation")
	public boolean loadFrontCover(String url,String filePath,String fileName,ImageView imageView){
		DisplayImageOptions options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.preview_backgroud_4)// 设置图片在下载期间显示的图片
		.showImageForEmptyUri(R.drawable.preview_backgroud_4)// 设置图片Uri为空或是错误的时候显示的图片
		.showImageOnFail(R.drawable.preview_backgroud_4)// 设置图片加载/解码过程中错误时候显示的图片
		.cacheInMemory(true)// 设置下载的图片是否缓存在内存中
		.cacheOnDisk(true)// 设置下载的图片是否缓存在SD卡中
		.bitmapConfig(Bitmap.Config.RGB_565)// 设置图片的解码类型
		.build();// 创建配置过得DisplayImageOption对象
		
		// Fixing the reported size to screen width by cover height makes decoding independent of
		// the view's current layout and keeps the memory key predictable for clearFrontCache.
		final int w = UIhelper.getScreenWidth();
		final int h = imageView.getContext().getResources().getDimensionPixelSize(R.dimen.personal_cover_height);
		
		ImageAware imageAware = new ImageViewAware(imageView){
			@Override
			public int getWidth() {
				return w;
			}
			@Override
			public int getHeight() {
				return h;
			}
		};
		ImageLoader.getInstance().displayImage(url, imageAware, options);
		// The result is true on every path; the load itself finishes asynchronously.
		return true;
	}
	
	/**
	 * Returns null when the URI was never cached or its file has been deleted, so callers must
	 * check before using the path.
	 */
	public String getBitmapFilePathFromDiskCache(String uri){
		File file = ImageLoader.getInstance().getDiskCache().get(uri);
		if(file != null && file.exists()){
			return file.getAbsolutePath();
		}
		return null;
	}
	
	/**
	 * description: url为原始路径  
	 */
	public File getBitmapFileFromDisk(String uri){
		File imageFile = ImageLoader.getInstance().getDiskCache().get(uri);
		if(imageFile != null && imageFile.exists()){
			return imageFile;
		}
		return null;
	}
	
	/**
	 * description: 清除内存中的缓存cache
	 * @param uri : realurl_imagename...
	 */
	public void clearMemoryCache(String uri){
		// Memory entries are keyed by URI plus a size suffix, so only an exact full key matches; a
		// bare URL leaves sized entries in place.
		ImageLoader.getInstance().getMemoryCache().remove(uri);
	}
	
	public boolean imageExists(String url){
		if(url != null){
			// Memory is checked first, matching any cached size of this URI; only if none is found
			// does it fall back to the disk file. A null url returns false without touching either
			// cache.
			if(!MemoryCacheUtils.findCachedBitmapsForImageUri(url, ImageLoader.getInstance().getMemoryCache()).isEmpty()){
				return true;
			}else{
				File imageFile = ImageLoader.getInstance().getDiskCache().get(url);
				if(imageFile != null && imageFile.exists()){
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * description: 清除磁盘中的缓存cache
	 * @param uri : imageurl.png
	 */
	public void removeDiskCache(String uri){
		DiskCache diskCache = ImageLoader.getInstance().getDiskCache();
		File imageFile = diskCache.get(uri);
		// Only a non-empty file is deleted, and any decoded copy in the memory cache stays in
		// place.
		if(imageFile != null && imageFile.exists() && imageFile.length() > 0){
			imageFile.delete();
		}
	}
}
