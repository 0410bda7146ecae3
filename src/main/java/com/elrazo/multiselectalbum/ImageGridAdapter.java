/*
 * Binds one cell per item to the item_image_grid layout, reusing recycled views through a view
 * holder. Each cell shows the thumbnail and mirrors item.isSelected on the mark. The image options
 * built in the constructor are shared with the preview pages through getOptions.
 */
package com.elrazo.multiselectalbum;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.melvirix.R;

import java.util.List;

/**
 * Cells of a folder's picture (or video) grid: the thumbnail and a mark that is selected while the
 * item is picked.
 */
public class ImageGridAdapter extends BaseAdapter {

	/**
	 * Used only to get the layout inflater for new cells.
	 */
	private Activity act;

	/**
	 * Kept by reference, so selection changes in the items show after notifyDataSetChanged.
	 */
	private List<ImageItem> dataList;

	private DisplayImageOptions options;

	public ImageGridAdapter(Activity act, List<ImageItem> list) {
		this.act = act;
		this.dataList = list;
		// RGB_565 uses 2 bytes per pixel instead of ARGB_8888's 4, halving the memory per
		// thumbnail at the cost of alpha and some colour depth.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_unknown_pic)
				.showImageOnFail(R.drawable.ic_unknown_pic)
				.cacheInMemory(true)
				.considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
	}

	/**
	 * The options the grid loads local pictures with; the preview pages use them too.
	 */
	public DisplayImageOptions getOptions() {
		// Returns the same instance the grid uses, so the preview pages share its cache and
		// placeholder settings.
		return options;
	}

	@Override
	public int getCount() {
		// A null list shows as an empty grid instead of throwing.
		return dataList == null ? 0 : dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so ids are not stable across changes to the list.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		// A new view is inflated only when none can be reused; the Holder saves the lookups for
		// each reused cell.
		if (convertView == null) {
			convertView = act.getLayoutInflater().inflate(R.layout.item_image_grid, parent, false);
			holder = new Holder();
			holder.image = (ImageView) convertView.findViewById(R.id.image_grid_thumb);
			holder.selected = (ImageView) convertView.findViewById(R.id.isselected);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		ImageItem item = dataList.get(position);
		// The loader also makes thumbnails of local video files.
		ImageLoader.getInstance().displayImage("file://" + item.imagePath, holder.image, options);
		// Set on every bind, because a reused cell may still carry the selected state of another
		// item.
		holder.selected.setSelected(item.isSelected);
		return convertView;
	}

	/**
	 * Static, so it holds no reference to the adapter.
	 */
	private static class Holder {
		ImageView image;
		ImageView selected;
	}
}
