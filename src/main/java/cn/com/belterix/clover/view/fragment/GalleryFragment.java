/*
 * Shows a swipeable full-screen gallery with one page per GalleryParam, updating the shared title,
 * subtitle and description whenever the page changes. A GalleryHelper, created from the
 * GalleryType, fills each page's content. A long press on a picture opens a dialog that saves the
 * pressed view's drawing cache to storage. The params and type are also stored in the arguments,
 * so a fragment the system recreates can rebuild its list and helper in onCreate. Tapping the
 * picture or the back button pops the fragment off the back stack.
 */
package cn.com.belterix.clover.view.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.adapter.ListDialogAdapter;
import cn.com.belterix.clover.common.gallery.GalleryHelper;
import cn.com.belterix.clover.common.gallery.GalleryParam;
import cn.com.belterix.clover.common.gallery.GalleryType;
import cn.com.belterix.clover.dialog.FoxListViewDialog;
import cn.com.belterix.clover.manager.utils.Constants;
import cn.com.belterix.clover.model.TagItem;
import cn.com.belterix.clover.widget.FoxToast;

import com.elrazo.multiselectalbum.Bimp;
import com.tools.BitmapUtils;
import com.tools.ImageSpanUtils;
import com.utils.StringUtils;
import com.melvirix.R;

import java.util.ArrayList;
import java.util.List;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class GalleryFragment extends Fragment {
    private ViewPager pager;
    private GalleryHelper galleryHelper;
    private List<GalleryParam> datas = new ArrayList<GalleryParam>();
    /**
     * One page view per entry of datas, in the same order; this list is rebuilt in each
     * onCreateView.
     */
    private List<View> views = new ArrayList<View>();
    private ImageSpanUtils imageSpanUtils;


    int gotoPage;
    public void setGotoPage(int gotoPage) {
        this.gotoPage = gotoPage;
    }

    private TextView title;
    private TextView subTitle;
    private TextView description;

    public GalleryFragment () {
        AppContext.getInstance().getBitmapManager();
    }

    public static GalleryFragment newInstance(GalleryType type,List<GalleryParam> params) {
        // Null params are rejected, and a null type falls back to tweetImages.
        if(params == null) {
            throw new IllegalArgumentException("params not be null");
        }

        GalleryFragment fragment = new GalleryFragment();
        type = type == null ? GalleryType.tweetImages : type;
        fragment.datas.addAll(params);
        fragment.galleryHelper = type.create();
        // The arguments outlive the fragment, so one that the system recreates gets them back.
        Bundle args = new Bundle();
        args.putString("type", type.getType());
        // The params are copied into an ArrayList so the value is Serializable whatever List type
        // the caller passed.
        args.putSerializable("params", new ArrayList<GalleryParam>(params));
        fragment.setArguments(args);
        return fragment;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated through the no-argument constructor after a rotation or a process restore.
        if (galleryHelper == null) {
            // Reading the arguments only while galleryHelper is unset keeps datas from being
            // filled twice for a fragment built by newInstance.
            datas.addAll((List<GalleryParam>) getArguments().getSerializable("params"));
            galleryHelper = GalleryType.fromRaw(getArguments().getString("type")).create();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View parent = inflater.inflate(R.layout.view_gallery, null);
        pager = (ViewPager) parent.findViewById(R.id.view_pager);

        // Drops views from an earlier onCreateView so the pager's count matches datas.
        views.clear();
        for(int i = 0; i < datas.size(); i++) {
            View view = inflater.inflate(R.layout.item_gallery_picture, null);
            views.add(view);
        }

        pager.setAdapter(new SimplePagerAdapter());
        pager.setOnPageChangeListener(new GalleryPaperListenner());
        
        initDectorView(parent);
        initCopyDialog();
        
        imageSpanUtils = new ImageSpanUtils();
        // Page 0 is bound directly, because setCurrentItem(0) on a fresh ViewPager does not fire
        // onPageSelected. Any other page is bound through the listener when the pager switches to
        // it.
        if (gotoPage == 0) {
            showPagerAtIndex(0);
        } else {
        	pager.setCurrentItem(gotoPage);
        }

        return parent;
    }


    private ListDialogAdapter dialogAdapter;
    private FoxListViewDialog dialog;
    private List<TagItem> operationsList = new ArrayList<TagItem>();
    
    private void initCopyDialog() {
    	TagItem tagItme = new TagItem(getString(R.string.view_oper_dialog_item_save));
    	operationsList.add(tagItme);
    	
    	dialogAdapter = new ListDialogAdapter(operationsList,false,getActivity(), false);
    	dialog = new FoxListViewDialog(getActivity(), R.string.view_oper_dialog_title, dialogAdapter);
    	dialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				
				// An empty path means there is no storage to save to, and the dialog stays open.
				// Otherwise the file name is the current millisecond count plus ".jpg".
				String filePath = Constants.buildSavePicturePath();
				if (StringUtils.isEmpty(filePath)) {
				    FoxToast.showWarning(getActivity(), R.string.sd_card_no_mound,1000);
				}else {
					String fileName = new StringBuilder().append(System.currentTimeMillis()).append(".jpg").toString();
					// Saves the drawing cache of the long-pressed view, meaning the picture as it
					// is drawn on screen.
					saveView.setDrawingCacheEnabled(true);
					Bitmap bitmap = saveView.getDrawingCache();
					boolean result = BitmapUtils.persistImageToSdCard(filePath, fileName, bitmap);
					if (result) {
						
						String success =getString(R.string.view_oper_result_success_tips, filePath, fileName);
						FoxToast.showToast(getActivity(), success, 1000);
						
						// The full path is filePath and fileName joined with no separator added,
						// so filePath must already end with one.
						Bimp.scanPhoto(getActivity(), new StringBuilder(filePath).append(fileName).toString());
					}else {
                        FoxToast.showToast(getActivity(), R.string.view_oper_result_fail_tips, 1000);
					}
					dialog.dismiss();
					
				}
			}
		});
	}
    
    private void initDectorView(View parent) {
        parent.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        title = (TextView) parent.findViewById(R.id.title);
        subTitle = (TextView) parent.findViewById(R.id.sub_title);
        description = (TextView) parent.findViewById(R.id.description);

    }

    /**
     * Binds one page: it wires tap-to-close and long-press-to-save on the page's PhotoView,
     * updates the shared header texts, and then has the helper show the item. It runs for page 0
     * from onCreateView and for each later selection.
     */
    private void showPagerAtIndex(int position) {
        View item = views.get(position);
        GalleryParam param = datas.get(position);

        PhotoView pv = (PhotoView) item.findViewById(R.id.picture_view);
        pv.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
			
			@Override
			public void onViewTap(View view, float x, float y) {
				FragmentActivity fragmentActivity = GalleryFragment.this.getActivity();
				if (fragmentActivity != null) {
					fragmentActivity.getSupportFragmentManager().popBackStack();
				}
			}
		});
        pv.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// Remembers which picture was long-pressed so the save handler knows which view to
				// capture.
				saveView = v;
				dialog.show(false);
				return true;
			}
		});

        // The header views are shared by all pages, so empty values are cleared explicitly rather
        // than left over from the previous page.
        if(!TextUtils.isEmpty(param.getTitle()))
            title.setText(param.getTitle());
        else
            title.setText("");
        
        if(!TextUtils.isEmpty(param.getDescription()))
        	imageSpanUtils.setImgTextView(description, param.getDescription());
        else
            description.setText("");

        if(!TextUtils.isEmpty(param.getSubTitle())) {   
            subTitle.setText(param.getSubTitle());
        }else {
            subTitle.setText("");
        }
        
        galleryHelper.showGalleryItem(item, param);
    }

	private View saveView;

    private class GalleryPaperListenner implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset,
                                   int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            showPagerAtIndex(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }

    /**
     * Serves the prebuilt views list. instantiateItem and destroyItem add and remove the same View
     * objects, so isViewFromObject can compare by identity.
     */
    private class SimplePagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return views.size();
        }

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

}
