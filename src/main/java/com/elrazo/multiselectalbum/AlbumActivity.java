/*
 * Lists the device's image buckets in a grid, newest first by the modify date of each bucket's
 * first image, and opens ImageGridActivity for the tapped bucket. The tapped index is kept in
 * position so that onActivityResult can write the returned image list and selected count back into
 * that same bucket. The selection total sent to the grid screen is recomputed from every bucket on
 * each tap, plus totalNum. The header back button checks the camera action stored in AppContext,
 * while the hardware back key always goes through UIhelper.goBack.
 */
package com.elrazo.multiselectalbum;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.album.tools.UIhelper;
import cn.com.belterix.clover.view.NotePubView;
import cn.com.belterix.clover.widget.FoxToast;
import cn.com.belterix.clover.widget.HeaderView;

import com.ioc.view.FoxIocActivity;
import com.utils.CollectionUtils;
import com.widget.RotateImageView;
import com.melvirix.R;

import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 这个是显示所有图片的相册列表的类
 */
public class AlbumActivity extends FoxIocActivity {
	private GridView gridView;
	private View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The action is read from the app-wide context at click time, not when the activity is
			// created. With "start_from_note", FLAG_ACTIVITY_CLEAR_TOP brings an existing
			// NotePubView to the top, clears whatever sits above it, and passes "commond" =
			// "finish".
			String action = AppContext.getInstance().getCameraAction();
			if("start_from_note".equals(action)) {
				//从便签拍照返回至便签
				Intent intent = new Intent(AlbumActivity.this, NotePubView.class);
				intent.putExtra("commond", "finish");
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}else{
				UIhelper.goBack(AlbumActivity.this);
			}
		}
	};
	
	public static final String EXTRA_IMAGE_LIST = "imagelist";
	
	public static final String EXTRA_SELECTED_COUNT = "s_count";
	
	public static final String EXTRA_SELECTED_SUM = "s_sum";
	
	/**
	 * Static, so the placeholder bitmap decoded in initData can be reached through the class
	 * without an instance. It is decoded again on every onCreate.
	 */
	public static Bitmap bimap;
	
	private List<ImageBucket> dataList;
	private ImageBucketAdapter adapter;// 自定义的适配器
	private AlbumHelper helper;
	private HeaderView headerView;
    private RotateImageView back;
	/**
	 * A count of items already chosen elsewhere, read from "key_group_pub_number" (default 0). It
	 * is added to the selection sum handed to ImageGridActivity.
	 */
	private int totalNum = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_bucket);
		
		helper = AlbumHelper.getHelper();
		// init must run before initData, because initData asks the helper for the bucket list.
		helper.init(getApplicationContext());
		totalNum = getIntent().getIntExtra("key_group_pub_number", 0);
		
		initData(getIntent().getAction());
		initHeaderView(savedInstanceState);
		initView();
	}

	private void initData(String action) {
		dataList = helper.getImagesBucketList(true,action);
		// The comparator puts the newest bucket first. A bucket it cannot compare counts as equal.
		Collections.sort(dataList,comparator);
		
		bimap = BitmapFactory
				.decodeResource(
						getResources(),
						R.drawable.ic_unknown_pic);
	}
	
	private void initHeaderView(Bundle savedInstanceState){
	    headerView = new HeaderView(this);
	    headerView.onCreate(savedInstanceState);
	    if(!"chat_video".equals(AppContext.getInstance().getCameraAction())){
	    	headerView.setTitle(R.string.album);
	    }else {
	    	headerView.setTitle(R.string.video);
		}
		back = headerView.getRivBack();
		back.setOnClickListener(backListener);
	}

	private void initView() {
		// finish() does not return, so on an empty list the grid setup below still runs before the
		// activity closes.
		if(CollectionUtils.isEmpty(dataList)){
			FoxToast.showWarning(this, R.string.warn_check_meomery, 1000);
			finish();
		}
		gridView = (GridView) findViewById(R.id.gridview);
		adapter = new ImageBucketAdapter(this, this.dataList);
		gridView.setAdapter(adapter);
		//如果是pad的话改成三列
		if(UIhelper.isPad(this)){
			gridView.setNumColumns(3);
		}
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Remembered for onActivityResult, which has no other way to know which bucket the
				// result belongs to.
				AlbumActivity.this.position = position;
				Intent intent = new Intent(AlbumActivity.this, ImageGridActivity.class);
				intent.setAction(getIntent().getAction());
				intent.putExtra(EXTRA_IMAGE_LIST,(Serializable)dataList.get(position).imageList);
				intent.putExtra(EXTRA_SELECTED_COUNT, dataList.get(position).selectedCount);
				// Example: buckets holding 2 and 3 selected images with totalNum 1 send 6, so the
				// grid screen can count the selections made outside this bucket.
				intent.putExtra(EXTRA_SELECTED_SUM, sumSelected() + totalNum);
				long gId = getIntent().getLongExtra("gId", -1L);
				// "gId" and "sId" are forwarded only when a "gId" was supplied. "sId" then goes on
				// even if it is -1.
				if(gId != -1L){
					intent.putExtra("gId",gId);
					intent.putExtra("sId", getIntent().getLongExtra("sId", -1L));
				}
				int model = getIntent().getIntExtra("model", -1);
				if(model != -1){
					intent.putExtra("model", model);
				}
				// Request code 1 is the only code handled in onActivityResult.
				startActivityForResult(intent,1);
			}
		});
	}
	
	int position;
	
	private int sumSelected() {
		int sum = 0;
		for(ImageBucket data:dataList) {
			sum += data.selectedCount;
		}
		return sum;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 1:
				// The returned list replaces the bucket's list outright, so selections made in the
				// grid screen survive the next tap on this bucket.
				List<ImageItem> items = (List<ImageItem>) data.getSerializableExtra(EXTRA_IMAGE_LIST);
				int selectedCount = data.getIntExtra(EXTRA_SELECTED_COUNT, 0);
				ImageBucket ib = dataList.get(position);
				ib.imageList = items;
				ib.selectedCount = selectedCount;
				break;
			default:
				break;
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The note-specific branch of the header back button is not used here.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			UIhelper.goBack(this);
			return true;
		}else{
			return super.onKeyDown(keyCode, event);
		}
	}
	
	/**
	 * Compares rhs against lhs, which orders newer modify dates first. An empty list, a null list
	 * or a null date throws inside the try, and the pair is then treated as equal (0).
	 */
	private Comparator<ImageBucket> comparator = new Comparator<ImageBucket>() {

		@Override
		public int compare(ImageBucket lhs, ImageBucket rhs) {
			int result = 0;
			try {
				result = rhs.imageList.get(0).modifyDate.compareTo(lhs.imageList.get(0).modifyDate);
			} catch (Exception e) {
			}
			return result;
		}
	};
}
