/*
 * Grid picker for local images or videos that keeps the current selection in a static map keyed by
 * path, mirrors it into each item's isSelected flag and a running count totalNumb, and hands the
 * result to Bimp on send. onCreate reads the intent extras, builds the views, then seeds the map
 * from items already flagged selected; initView must run before initMapRecord because onListen
 * touches the buttons it binds. Tapping a grid cell toggles that item, while the preview button
 * flips a ViewSwitcher to a ViewPager whose check box toggles the shown item through changeSelect.
 * Back and the header arrow return the edited list through doBack, cancel wipes every selection,
 * and send copies the map into Bimp lists and clears it.
 */
package com.elrazo.multiselectalbum;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.model.GroupAlbumListModel;
import cn.com.belterix.clover.album.model.GroupAlbumModel;
import cn.com.belterix.clover.album.task.BaseTask;
import cn.com.belterix.clover.album.task.GetGroupAlbumTask;
import cn.com.belterix.clover.album.tools.UIhelper;
import cn.com.belterix.clover.view.fragment.SelectAlbumFragment;
import cn.com.belterix.clover.widget.FoxToast;
import cn.com.belterix.clover.widget.HeaderView;

import com.ioc.view.FoxIocActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tools.FileUtils;
import com.tools.SharedPreferenceUtils;
import com.utils.CollectionUtils;
import com.widget.RotateImageView;
import com.melvirix.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import uk.co.senab.photoview.PhotoView;

/*******************************************************************************
 * Description: 网格相册显示界面
 */
public class ImageGridActivity extends FoxIocActivity implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener, AdapterView.OnItemClickListener{
	/**
	 * Intent extra key for the selection mode; the value SINGLE_SELECT_MODEL gives single choice,
	 * and any other value, including the default -1 when absent, behaves as multi-select.
	 */
	public static final String ALBUM_SELECT_MODEL = "model";
	public static final int SINGLE_SELECT_MODEL = 1;
	private AlbumHelper helper;
	/**
	 * This key and the next are also written onto the result intent built by doBack.
	 */
	private static final String EXTRA_IMAGE_LIST = "imagelist";
	private static final String EXTRA_IMAGE_COUNT = "s_count";

	private List<ImageItem> dataList;
	private ImageGridAdapter adapter;
	private HeaderView headerView;
	private ImageView imageBack;
	private CheckBox saveConfirm;
	private GridView gridView;
	private TextView previewTitle;
	private boolean isPreview;
	private CheckBox check;
	private CheckBox radio;
	private Button sendBtn;
	private int count;
	/**
	 * Static and insertion-ordered, so it outlives one activity instance until send or cancle
	 * clears it, and send reads values in the order they were chosen. Keys are image paths; values
	 * are the path string, or the ImageItem itself in video mode, which send checks with
	 * instanceof.
	 */
	private static final Map<String, Object> map = new LinkedHashMap<String, Object>();

	/**
	 * Started from the "s_sum" extra, then raised and lowered alongside map on each toggle;
	 * single-select replacement resets it to 0 before counting the new item.
	 */
	private int totalNumb = 0;
	private SharedPreferenceUtils prefer;

	/**
	 * True only while setIgnoreCheck changes the check box in code, so onCheckedChanged skips its
	 * selection logic.
	 */
	private boolean ignore;
	private Button preview;
	/**
	 * Set by onListen to the last toggled position; showPreview opens the pager at this index.
	 */
	private int curPosition = -1;
	private TextView selectAlbum;
	private GroupAlbumListModel albumItem;
	private boolean optionIsChecked;
	private boolean isVideo;
	private ViewPager viewPager;
	private PreviewPageAdapter pagerAdapter;
	private RotateImageView back;
	private TextView cancel;
	private Button bt;
	private ViewSwitcher switcher;
	private int selectModel;
	/**
	 * In single-select mode, the item currently chosen, so the next choice can clear it.
	 */
	private ImageItem preChecked;
	/**
	 * Read from the intent with -1 when absent; only when gId and sId are both present does
	 * onCreate load a default album.
	 */
	long gId;
	long sId;

	/**
	 * Pages over the same dataList as the grid. Each page is a new zoomable PhotoView loaded with
	 * the grid adapter's display options and added to the pager; destroyItem removes it again, and
	 * isViewFromObject compares by identity because the page object is the view itself.
	 */
	private class PreviewPageAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return dataList.size();
		}

		@Override
		public Object instantiateItem(View container, int position) {
			PhotoView img = new PhotoView(ImageGridActivity.this);
			img.setScaleType(ImageView.ScaleType.FIT_CENTER);
			img.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			ImageLoader.getInstance().displayImage("file://"+dataList.get(position).imagePath, img, adapter.getOptions());
            ((ViewPager) container).addView(img);
			return img;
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

	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			// Stores the page index and shows it one-based, e.g. index 2 of 10 pages reads "3/10".
			count = position;
			previewTitle.setText(new StringBuilder(String.valueOf(count + 1))
					.append("/").append(dataList.size()).toString());
			// Syncs the check box with the new page's selection state through setIgnoreCheck, so
			// turning pages never toggles selection.
			if (map.containsKey(dataList.get(position).imagePath)) {
				setIgnoreCheck(true);
			} else {
				setIgnoreCheck(false);
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}

	};

	/**
	 * Applies the preview check box to the item on the current page: flag and map change together,
	 * with the path as map value even in video mode, then the buttons are refreshed with the map
	 * size.
	 */
	private void changeSelect(boolean selected) {
		int position;
		position = viewPager.getCurrentItem();
		ImageItem item = dataList.get(position);
		String filePath = item.imagePath;
		if (selected) {
			item.isSelected = true;
			map.put(filePath, filePath);
		} else {
			item.isSelected = false;
			map.remove(filePath);
		}
		onListen(map.size(), position);
	}

	/**
	 * Enables the confirm and preview buttons only when count is nonzero and records position for
	 * showPreview. In multi mode the label shows Bimp.bmp.size() plus count, e.g. 2 held and 3
	 * here reads 5. changeSelect passes the map size, grid taps pass totalNumb.
	 */
	public void onListen(int count, int position) {
		curPosition = position;
		
		if (count == 0) {
			bt.setEnabled(false);
			preview.setEnabled(false);
		} else {
			preview.setEnabled(true);
			bt.setEnabled(true);
		}
		if (selectModel == SINGLE_SELECT_MODEL){
			bt.setText(R.string.tv_ok);
			sendBtn.setText(R.string.tv_ok);
		} else {
			bt.setText(String.format(getString(R.string.files_checked), Bimp.bmp.size() + count));
			sendBtn.setText(String.format(getString(R.string.files_checked), Bimp.bmp.size() + count));
		}
	}

	/**
	 * Sums the on-disk byte length of each selected path for the original-size label; File.length
	 * gives 0 for a missing file, so such paths add nothing.
	 */
	private String getTotalSpace() {
		List<String> paths = getSelectedList();
		long total = 0;
		for (String path : paths) {
			File file = new File(path);
			total += file.length();
		}
		return FileUtils.formatFileSize(total);
	}

	/**
	 * Binds views and listeners; dataList must already be read because the grid and pager adapters
	 * are built over it. Which extra controls appear depends on the camera action stored in
	 * AppContext.
	 */
	private void initView() {
		check = (CheckBox) findViewById(R.id.check); 
		radio = (CheckBox) findViewById(R.id.radio); 
		radio.setOnCheckedChangeListener(this); 
		check.setOnCheckedChangeListener(this);
		
		sendBtn = (Button) findViewById(R.id.send);
		sendBtn.setOnClickListener(this);
		
		previewTitle = (TextView) findViewById(R.id.title);
		imageBack = (ImageView) findViewById(R.id.image_back);
		imageBack.setOnClickListener(this);
		
		switcher = (ViewSwitcher) findViewById(R.id.view_switcher);
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		viewPager.setOnPageChangeListener(pageChangeListener);
		pagerAdapter = new PreviewPageAdapter();
        viewPager.setAdapter(pagerAdapter);
        
		gridView = (GridView) findViewById(R.id.gridview);
		// A transparent selector hides the default press highlight on grid cells.
		gridView.setSelector(new ColorDrawable(0));
		if (UIhelper.isPad(this)) {
			gridView.setNumColumns(3);
		}
		adapter = new ImageGridAdapter(ImageGridActivity.this, dataList);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(this);
		bt = (Button) findViewById(R.id.bt);
		bt.setText(String.format(getString(R.string.files_checked), this.totalNumb + Bimp.bmp.size()));
		bt.setOnClickListener(this);
		preview = (Button) findViewById(R.id.preview);
		//仅笔记模块从本地相册获取图片时显示预览功能
		if (!"start_from_note".equals(AppContext.getInstance().getCameraAction())){
			preview.setVisibility(View.GONE);
		}else{
			preview.setOnClickListener(this);
		}
		
		saveConfirm = (CheckBox)findViewById(R.id.save_option);
		selectAlbum = (TextView) findViewById(R.id.select_group_album);
		if ("chat_video".equals(AppContext.getInstance().getCameraAction())){
			saveConfirm.setVisibility(View.VISIBLE);
			isVideo = true;
			saveConfirm.setText(R.string.save_file_tips);
			saveConfirm.setOnCheckedChangeListener(this);
		}else if (gId != -1 && "start_from_chat".equals(AppContext.getInstance().getCameraAction())) {
			saveConfirm.setVisibility(View.VISIBLE);
			selectAlbum.setVisibility(View.VISIBLE);
			selectAlbum.setOnClickListener(this);
			saveConfirm.setText(R.string.save_pic_tips);
			saveConfirm.setOnCheckedChangeListener(this);
		}
	}

	/**
	 * Does nothing when the map is empty. Video mode adds ImageItem values while Bimp.videoItems
	 * holds fewer than 9; single-select clears Bimp records before each add, so only the last
	 * value stays; otherwise paths are appended until Bimp.drr holds 9, e.g. 7 held and 4 selected
	 * adds only 2.
	 */
	private void send() {
		ArrayList<Object> list = new ArrayList<Object>();
		Collection<Object> col;
		if (map.size() == 0) {
			return;
		}
        // Values are copied into a list so the loop below can index them.
        col = map.values();
        Iterator<Object> it = col.iterator();
        while (it.hasNext()) {
        	list.add(it.next());
        }
        for (int i = 0; i < list.size(); i++) {
        	if(isVideo){
        		if (Bimp.videoItems.size() < 9) {
        			Object obj = list.get(i);
        			if (obj instanceof ImageItem){
        				Bimp.videoItems.add((ImageItem)obj);
        			}
        		}
        	}else if (SINGLE_SELECT_MODEL == selectModel){
        		Bimp.clearRecords();
        		Bimp.drr.add(list.get(i).toString());
        	} else if (Bimp.drr.size() < 9) {
				Bimp.drr.add(list.get(i).toString());
			}
		}
        if (isVideo) {
			UIhelper.goBack(this,optionIsChecked);
		}else {
	        if(optionIsChecked){
				UIhelper.goBack(this,albumItem);
			}else{
				UIhelper.goBack(this);
			}
		}
        // Cleared after leaving so the static map starts empty for the next picker.
        map.clear();
	}
	
	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_image_grid);
		
		gId = getIntent().getLongExtra("gId", -1);
		sId = getIntent().getLongExtra("sId", -1);
		selectModel = getIntent().getIntExtra(ALBUM_SELECT_MODEL, -1);
		if (gId != -1 && sId != -1) {
			loadDefaultAlbum();
		}
		prefer = AppContext.getSharedPreferenceUtils();
		
		totalNumb = getIntent().getIntExtra("s_sum", 0);
		
		helper = AlbumHelper.getHelper();
		helper.init(getApplicationContext());
		// The same list instance is used by the grid adapter, the pager and the doBack result, and
		// its isSelected flags are edited in place.
		dataList = (List<ImageItem>) getIntent().getSerializableExtra(ImageGridActivity.EXTRA_IMAGE_LIST);
		// init ui
		initView();
		// init title bar
		initHeaderView(savedInstanceState);
		
		initMapRecord();
	}

	/**
	 * Seeds the map from items that arrive already selected, skipping paths the static map already
	 * holds and storing the value form the current mode uses, then refreshes buttons with
	 * totalNumb and position 0.
	 */
	private void initMapRecord() {
		if (CollectionUtils.isEmpty(dataList)){
			return;
		}
		
		for (ImageItem item : dataList) {
			if (!map.containsKey(item.imagePath) && item.isSelected){
				if (isVideo){
					map.put(item.imagePath, item);
				}else {
					map.put(item.imagePath, item.imagePath);
				}
			}
		}
		onListen(totalNumb, 0);
	}

	/**
	 * Opens the pager at curPosition with the title, check box and original-size label set before
	 * the switcher shows it.
	 */
	private void showPreview() {
		isPreview = true;
		previewTitle.setText(new StringBuilder(String.valueOf(curPosition + 1)).append("/").append(dataList.size()).toString());
		viewPager.setCurrentItem(curPosition);
		setIgnoreCheck(map.containsKey(dataList.get(curPosition).imagePath));
		String totalSize = getTotalSpace();
		radio.setText(getString(R.string.the_orginal_size, totalSize));
		switcher.showNext();
	}

	/** 获取选中图片路径集合 */
	private ArrayList<String> getSelectedList() {
		ArrayList<String> list = new ArrayList<String>();
		Collection<?> col;
		col = map.values();
		Iterator<?> it = col.iterator();
		while (it.hasNext()) {
			list.add(it.next().toString());
		}
		return list;
	}
	
	/**
	 * Fetches the group's albums for gId and sId; on success with a nonempty list the first album
	 * becomes the default target and label. Failure is ignored, leaving albumItem null.
	 */
	private void loadDefaultAlbum() {
		GetGroupAlbumTask mTask = new GetGroupAlbumTask(this);
		mTask.setTaskListener(new BaseTask.TaskListener<GroupAlbumModel>() {

			@Override
			public void onSucess(GroupAlbumModel result) {
				if (!CollectionUtils.isEmpty(result.getList())){
					albumItem = result.getList().get(0);
					selectAlbum.setText(albumItem.getName());
				}
			}

			@Override
			public void onFailed(AlbumConnectException exception) {

			}
		});
		mTask.execute(gId,sId,1L,1L);
	}

	/**
	 * Changes the check box with ignore raised, so onCheckedChanged treats it as a display update,
	 * not a user toggle.
	 */
	private void setIgnoreCheck(boolean isChecked) {
		ignore = true;
		check.setChecked(isChecked);
		ignore = false;
	}

	/**
	 * isVideo is set in initView, so this must run after it to pick the video title.
	 */
	private void initHeaderView(Bundle savedInstanceState) {
		headerView = new HeaderView(this);
		headerView.onCreate(savedInstanceState);

		if (!isVideo) {
			headerView.setTitle(R.string.album);
		}else{
			headerView.setTitle(R.string.video);
		}
		
		back = headerView.getRivBack();
		cancel = headerView.getOperateTextView();
		cancel.setVisibility(View.VISIBLE);
		cancel.setText(R.string.cancel);
		back.setOnClickListener(this);
		cancel.setOnClickListener(this);
	}
	
	public void addFragmentToStack(Fragment f) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.fragment_container, f);
		ft.addToBackStack(null);
		ft.commit();
	}  
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isKeyDown = true;
		// Key code 4 is KeyEvent.KEYCODE_BACK. Back steps out one layer at a time: preview first,
		// then the album fragment, otherwise doBack finishes with a result.
		if (keyCode == 4) {
			
			// 退出图片预览模式
			if (isPreview) {
				isPreview = false;
				switcher.showPrevious();
				return isKeyDown;
			} 
			
			Fragment f = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
			if (f != null) {
				getSupportFragmentManager().popBackStack();
				return isKeyDown; 
			} 
			

			doBack();


		}
		isKeyDown = super.onKeyDown(keyCode, event);
		return isKeyDown;
	}
	
	
	/**
	 * The three check boxes share one handler and are told apart by view id.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.save_option:
			optionIsChecked = isChecked;
			break;
		case R.id.radio:
			if (isChecked) {
				String totalSize = getTotalSpace();
				radio.setText(getString(R.string.the_orginal_size, totalSize));
				// Stores the original-size choice in shared preferences under "upload_orgin".
				prefer.put("upload_orgin", true);
			} else {
				prefer.put("upload_orgin", false);
			}
			break;
		case R.id.check:
			if (!ignore) {
				// Refuses a new check once Bimp.drr size plus totalNumb reaches 9, unchecking the
				// box quietly and showing the limit message.
				if (isChecked && (Bimp.drr.size())+totalNumb == 9) {
					setIgnoreCheck(false);
					showMessage();
					return;
				}
				changeSelect(isChecked);
				if (isChecked) {
					totalNumb++;
					String totalSize = getTotalSpace();
					radio.setText(getString(R.string.the_orginal_size, totalSize));
				} else {
					totalNumb--;
					List<String> list = getSelectedList();
					if (list.size()>0){
						String totalSize = getTotalSpace();
						radio.setText(getString(R.string.the_orginal_size, totalSize));
					}else{
						// With nothing left selected the label drops the size and shows the plain
						// text.
						radio.setText(getString(R.string.the_orginal));
					}

				}
			}
			break;
		default:
			break;
		}

	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()){
			case R.id.widget_header_tweet_text_operate:
				cancle();
				break;
			case R.id.preview:
				showPreview();
				break;
			case R.id.select_group_album:
				SelectAlbumFragment fragment = SelectAlbumFragment.newInstance(gId, sId);
				addFragmentToStack(fragment);
                break;
			case R.id.bt:
			case R.id.send:
				send();
				break;
			// Returns from preview to the grid and refreshes the adapter so cells reflect checks
			// changed in the pager.
			case R.id.image_back:
				switcher.showPrevious();
				adapter.notifyDataSetChanged();
				isPreview = false;
				break;
			// The header back arrow has no case of its own and lands here.
			default:
				doBack();
		}
		
	}

	/**
	 * Reuses the launching intent as the result, carrying the edited list and a count of flagged
	 * items, so the caller sees selections even without send.
	 */
	private void doBack() {
		Intent data = getIntent();
		
		data.putExtra(EXTRA_IMAGE_LIST, (ArrayList<ImageItem>)dataList);
		data.putExtra(EXTRA_IMAGE_COUNT, calSelectedCount());
		setResult(RESULT_OK,data);
		this.finish();
	}

	/**用于返回提取勾选的数量**/
	private int calSelectedCount() {
		int sum = 0;
		for (ImageItem item : dataList) {
			if (item.isSelected) {
				sum ++;
			}
		}
		return sum;
	}

	/**
	 * Called with the album chosen in SelectAlbumFragment; pops that fragment and shows the album
	 * name.
	 */
	public void selectAlbum(GroupAlbumListModel item){
		getSupportFragmentManager().popBackStack();
		albumItem = item;
		selectAlbum.setText(albumItem.getName());
	}
	/**
	 * Unselects every item and empties the static map before leaving, so cancel leaves no
	 * selection behind.
	 */
	private void cancle() {
		for (ImageItem item : dataList) {
			if (item.isSelected){
				item.isSelected = false;
			}
		}
		map.clear();
		UIhelper.goBack(this);
	}
	/** 超过9张选择弹出提示 */
	private void showMessage() {
		String action = AppContext.getInstance().getCameraAction();
		if ("start_from_file".equals(action) || "start_from_group_notice".equals(action)){
			FoxToast.showToast(this, R.string.class_picture_nine_files, Toast.LENGTH_SHORT);
		}else{
			FoxToast.showToast(this, R.string.class_picture_nine_pictures, Toast.LENGTH_SHORT);
		}
	}

	/**
	 * Updates one cell's marker without a full refresh; children are indexed from the first
	 * visible position, e.g. pos 14 with first visible 12 gives child 2. Off-screen cells return
	 * null and are skipped.
	 */
	private void uploadView(int pos, boolean isSelected) {
		int visible = gridView.getFirstVisiblePosition();
		int index = pos-visible;
		View view = gridView.getChildAt(index);
		if (view!=null){
			ImageView box = (ImageView) view.findViewById(R.id.isselected);
			if(box!=null){
		        box.setSelected(isSelected);
			}
		}
	}

	/**
	 * A new selection is refused when Bimp.drr size plus totalNumb is 9. In single-select mode a
	 * new choice first clears the previous item, the map and the count, so totalNumb ends at 1;
	 * deselecting clears preChecked.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		ImageItem item = (ImageItem)parent.getItemAtPosition(pos);
		// 若已达到9张，选择需弹出提示
		if (!item.isSelected && (Bimp.drr.size() + totalNumb) == 9) {
			showMessage();
		        // 改变状态
		} else {
			item.isSelected = !item.isSelected;
			if (item.isSelected) {
				if (selectModel==SINGLE_SELECT_MODEL&& preChecked!=null){
					preChecked.isSelected=false;
					uploadView(dataList.indexOf(preChecked),false);
					map.clear();
					totalNumb=0;
				}
				totalNumb++;
				if (isVideo) {
					map.put(item.imagePath, item);
				}else {
					map.put(item.imagePath, item.imagePath);
				}
				preChecked=item;
			} else {
				preChecked=null;
				totalNumb--;
				map.remove(item.imagePath);
			}
			onListen(totalNumb, pos);
			uploadView(pos,item.isSelected);
		}
	}

}
