/*
 * Shows a full-screen, swipeable gallery of the GalleryParam items passed in the intent extra
 * "galleryParams", with a start page from "defIndex". The "type" extra selects a GalleryType whose
 * helper draws each page. One page view is inflated per item, and that view list is kept
 * index-aligned with the data list. The pager adapter only attaches and detaches these prebuilt
 * views. Selecting a page updates the "n/total" title, records curIndex and draws that page. The
 * save button runs a background task that writes the image to storage and reports the outcome
 * through one shared listener.
 */
package cn.com.belterix.clover.view;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.task.BaseTask;
import cn.com.belterix.clover.album.tools.UIhelper;
import cn.com.belterix.clover.common.gallery.GalleryHelper;
import cn.com.belterix.clover.common.gallery.GalleryParam;
import cn.com.belterix.clover.common.gallery.GalleryType;
import cn.com.belterix.clover.manager.utils.Constants;
import cn.com.belterix.clover.widget.FoxToast;

import com.ioc.annotation.ViewInject;
import com.ioc.view.FoxIocActivity;
import com.nostra13.universalimageloader.cache.memory.MemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.elrazo.multiselectalbum.Bimp;
import com.tools.BitmapUtils;
import com.utils.StringUtils;
import com.melvirix.R;

import java.util.ArrayList;
import java.util.List;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class GalleryViewActivity extends FoxIocActivity {

	@ViewInject(id = R.id.view_pager)
	private ViewPager pager;

	@ViewInject(id = R.id.title)
	private TextView title;
	
	@ViewInject(id = R.id.orign)
	private View orign;
	
	@ViewInject(id = R.id.save)
	private View save;

	/**
	 * datas and views are parallel lists: entry i of one belongs to entry i of the other. Both are
	 * filled once in onCreate, so the pager count always equals the number of items.
	 */
	private List<GalleryParam> datas = new ArrayList<GalleryParam>();
	private List<View> views = new ArrayList<View>();

	private GalleryHelper galleryHelper;
	
	/**
	 * Start page, read from "defIndex" in onCreate; setGotoPage has no effect on a page already
	 * shown once onCreate has run.
	 */
	int gotoPage;
	/**
	 * Index of the page last reported by the page-change listener; it starts at 0 and is read by
	 * the original-image button, the save button and the save task's fallback.
	 */
	int curIndex;
	
	public void setGotoPage(int gotoPage) {
		this.gotoPage = gotoPage;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tintColor = Color.BLACK;

		// getSerializableExtra returns Serializable, hence the unchecked cast; a missing extra
		// leaves datas empty.
		ArrayList<GalleryParam> params = (ArrayList<GalleryParam>) getIntent().getSerializableExtra("galleryParams");
		if (params != null){
			datas.addAll(params);
		}
		
		String type = getIntent().getStringExtra("type");
		gotoPage = getIntent().getIntExtra("defIndex", 0);
		GalleryType gt = GalleryType.fromRaw(type);
		// An unknown type ends the activity before any layout is set, so no pages are built.
		if (gt == null)
		{
			finish();
			return;
		}
		galleryHelper = gt.create();

		setContentView(R.layout.view_gallery_item);
		
		if (gt.isShowOrgin())
		{
			// The helper gets the original-image button, and the click below redraws only the
			// current page.
			galleryHelper.attachOrginOperView(orign);
			orign.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Bounds check covers an empty gallery, where curIndex 0 has no item.
					if (curIndex >= 0 && curIndex < datas.size())
					{
						GalleryParam gp = datas.get(curIndex);
						gp.setShowOrign(true);
						View itemView = views.get(curIndex);
						galleryHelper.showGalleryItem(itemView, gp);
					}					
				}
			});
		}
		
		initPage();
		
		// On a fresh pager, setCurrentItem(0) matches the current item and fires no page-selected
		// callback, so page 0 is drawn directly; other start pages are handed to setCurrentItem
		// and the pager's change listener.
		if (gotoPage == 0){
			if (!datas.isEmpty()){
				showPagerAtIndex(0);
			}
		}else{
			pager.setCurrentItem(gotoPage);
		}
	}

	private void initPage() {

		// Every page view is inflated up front and kept for the activity's lifetime; the helper
		// fills a page only when it is shown.
		for (int i = 0; i < datas.size(); i++) {
			View view = getLayoutInflater().inflate(
					R.layout.item_gallery_picture, null);
			views.add(view);
		}

		pager.setAdapter(new SimplePagerAdapter());
		pager.setOnPageChangeListener(new GalleryPaperListenner());
		
		// With one item the counter is hidden; otherwise it starts as 1 of N, e.g. 1/3 for three
		// items.
		if (datas.size() == 1)
		{
			title.setVisibility(View.GONE);
		}
		else
		{
			title.setText(getString(R.string.file_download_length,1,datas.size()));

		}
		
		save.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// views.size() equals datas.size(), so this check also guards datas.get.
				if (curIndex >= 0 && curIndex < views.size())
				{
					savePic(datas.get(curIndex));
				}
			}
		});
	}

	private class GalleryPaperListenner implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(int position) {
			// Positions are zero-based, so the third page (position 2) is shown as 3 of the total.
			title.setText(getString(R.string.file_download_length, position+1,
					datas.size()));
			curIndex = position;
			// A page is redrawn and gets new tap listeners each time it is selected.
			showPagerAtIndex(position);
		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}
	}

	private class SimplePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return views.size();
		}

		/**
		 * The prebuilt view itself is the page key, which isViewFromObject matches by identity.
		 */
		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(views.get(position));
			return views.get(position);
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}

	private void showPagerAtIndex(int position) {
		View itemView = views.get(position);
		GalleryParam param = datas.get(position);
		PhotoView pv = (PhotoView) itemView.findViewById(R.id.picture_view);
		// A single tap or a long press on the picture closes the gallery.
		pv.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {

			@Override
			public void onViewTap(View view, float x, float y) {
				finish();
			}
		});
		
		pv.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				finish();
				
				return true;
			}
		});

		galleryHelper.showGalleryItem(itemView, param);
	}
	
	/**
	 * Looks in the image loader's memory cache for the original URL, then the normal URL, then the
	 * thumbnail URL, and stops at the first hit. Each key combines the URL with a target size: the
	 * screen size when the item's width is 0, otherwise the item's width and height. A bitmap
	 * cached under a different size is not found. It returns null when nothing matches.
	 */
	private Bitmap getCacheBitmap(GalleryParam param)
	{				
		String url = param.getOrgiUrl();
		ImageSize targetSize;
		if (param.getWidth() == 0)
		{
			targetSize = new ImageSize(UIhelper.getScreenWidth(), UIhelper.getScreenHeight());
		}else
		{
			targetSize = new ImageSize(param.getWidth(), param.getHeight());
		}
		MemoryCache cache = ImageLoader.getInstance().getMemoryCache();
		Bitmap bm = null;
		if (url != null)
		{
			String memoryCacheKey = MemoryCacheUtils.generateKey(url, targetSize);
			bm = cache.get(memoryCacheKey);
		}
		
		if (bm == null)
		{
			url = param.getUrl();
			if (url != null)
			{
				String memoryCacheKey = MemoryCacheUtils.generateKey(url, targetSize);
				bm = cache.get(memoryCacheKey);
			}
		}
		
		if (bm == null)
		{
			url = param.getThumbUrl();
			if (url != null)
			{
				String memoryCacheKey = MemoryCacheUtils.generateKey(url, targetSize);
				bm = cache.get(memoryCacheKey);
			}
		}
		return bm;
	}
	private BaseTask<Void, Boolean> mSaveTask;

	private BaseTask.TaskListener<Boolean> mSaveListener;
	
    /**
     * Cancels only a task that is still running, so at most one save is in progress; a finished
     * task is left as it is.
     */
    private void checkTaskStatus() {
        if (mSaveTask != null
                && mSaveTask.getStatus() == AsyncTask.Status.RUNNING) {
        	mSaveTask.cancel(true);
        }
    }
	 
	private void savePic(final GalleryParam param)
	{
		checkTaskStatus();
		mSaveTask = new BaseTask<Void, Boolean>(){

			@Override
			protected Boolean doInBackground(Void... params) {
		        boolean result;
		        String filePath = Constants.buildSavePicturePath();
				// With no save path, an exception carrying the no-storage message is published and
				// the task yields false.
				if (StringUtils.isEmpty(filePath)){
		            publishProgress(new AlbumConnectException
		          ( AppContext.getInstance().getString(R.string.sd_card_no_mound) ));
		            return false;
		        }
				 
				// The name is the current time in milliseconds plus ".jpg".
				String fileName = System.currentTimeMillis() + ".jpg";
				Bitmap bitmap = getCacheBitmap(param);

				if (bitmap != null){
					BitmapUtils.persistImageToSdCard(filePath, fileName, bitmap);
					Bimp.scanPhoto(GalleryViewActivity.this, filePath + fileName);
					return true;
				}
					
				//如果缓存中没有，去取控件上的
				View saveView =  views.get(curIndex);
				saveView.setDrawingCacheEnabled(true);
				bitmap = saveView.getDrawingCache();
				
				result = BitmapUtils.persistImageToSdCard(filePath, fileName, bitmap);
				// The media scan runs only after a successful write; a failed write publishes the
				// failure message instead.
				if (result) {
					Bimp.scanPhoto(GalleryViewActivity.this, filePath + fileName);
				} else {
					publishProgress(new AlbumConnectException(
							 AppContext.getInstance()
									.getString(R.string.view_oper_result_fail_tips) ));
				}
				return result;
			}
		};
		// All save tasks share one listener, created on first use.
		mSaveTask.setTaskListener(getSaveListener());
		mSaveTask.execute();
	}
	
	/**
	 * 保存图片 回调方法
	 * @return TaskListener
	 */
	private BaseTask.TaskListener<Boolean> getSaveListener() {
		if(mSaveListener == null){
			mSaveListener = new BaseTask.TaskListener<Boolean>() {

				@Override
				public void onSucess(Boolean result) {
					// A false result shows nothing here; error messages arrive through onFailed.
					if(result){
						String sucessTips = getString(R.string.view_oper_result_success_tips);
						FoxToast.showToast(GalleryViewActivity.this,sucessTips,Toast.LENGTH_SHORT);
					}
				}
				@Override
				public void onFailed(AlbumConnectException exception) {
					FoxToast.showWarning(
							GalleryViewActivity.this, exception.getMessage(), Toast.LENGTH_SHORT);
				}
			};
		}
		return mSaveListener;
	}
	
	@Override
	protected void onDestroy() {
		// Cancels a running save before the activity is destroyed.
		checkTaskStatus();
		super.onDestroy();
	}
}
