/*
 * Binds one row per folder to the item_image_bucket layout, reusing recycled views through a view
 * holder. The cover is loaded from the folder's first item, which AlbumHelper puts newest first.
 * One set of image options is built in the constructor and shared by every cell.
 */
package com.elrazo.multiselectalbum;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.melvirix.R;

import java.util.List;

/**
 * Cells of the album's folder grid: the folder's newest item as cover, its name and its item count.
 */
public class ImageBucketAdapter extends BaseAdapter {

	/**
	 * Used only to get the layout inflater for new cells.
	 */
	private Activity act;

	/**
	 * The list is kept by reference, so later changes to it show after notifyDataSetChanged.
	 */
	private List<ImageBucket> dataList;

	private DisplayImageOptions options;

	public ImageBucketAdapter(Activity act, List<ImageBucket> list) {
		this.act = act;
		this.dataList = list;
		// The same placeholder shows while loading and on failure; cacheInMemory keeps covers
		// decoded in memory, and considerExifParams applies the EXIF rotation so camera photos
		// show upright.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_unknown_pic)
				.showImageOnFail(R.drawable.ic_unknown_pic)
				.cacheInMemory(true)
				.considerExifParams(true)
				.build();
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
		// A new view is inflated only when none can be reused; the Holder saves the three lookups
		// for each reused cell.
		if (convertView == null) {
			convertView = act.getLayoutInflater().inflate(R.layout.item_image_bucket, parent, false);
			holder = new Holder();
			holder.cover = (ImageView) convertView.findViewById(R.id.image_bucket_cover);
			holder.name = (TextView) convertView.findViewById(R.id.image_bucket_name);
			holder.count = (TextView) convertView.findViewById(R.id.image_bucket_count);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		ImageBucket bucket = dataList.get(position);
		holder.name.setText(bucket.bucketName);
		// count is an int, so it is converted to text; TextView.setText(int) would treat it as a
		// resource id and throw.
		holder.count.setText(String.valueOf(bucket.count));
		if (bucket.imageList != null && bucket.imageList.size() > 0) {
			ImageLoader.getInstance().displayImage("file://" + bucket.imageList.get(0).imagePath,
					holder.cover, options);
		} else {
			// The placeholder is set again because a reused cell may still show another folder's
			// cover.
			holder.cover.setImageResource(R.drawable.ic_unknown_pic);
		}
		return convertView;
	}

	/**
	 * Static, so it holds no reference to the adapter.
	 */
	private static class Holder {
		ImageView cover;
		TextView name;
		TextView count;
	}
}
