/*
 * Feeds the cover picker grid: positions 0 to COVERS.length - 1 are the preset covers, and the
 * position after them is the own-picture cell. getCoverRes and getItem turn a tapped position into
 * a drawable, and getItem returns null for the last cell.
 */
package cn.com.belterix.clover.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvirix.R;

/**
 * Cells of the cover picker (ChangeBackgroudActivity): the preset covers, then one last cell to
 * choose a picture of one's own.
 */
public class ChangeAdapter extends BaseAdapter {

	/** The preset covers, in the order of the grid; PreviewActivity gets the position. */
	private static final int[] COVERS = { R.drawable.preview_backgroud_1, R.drawable.preview_backgroud_2,
			R.drawable.preview_backgroud_3, R.drawable.preview_backgroud_4, R.drawable.preview_backgroud_5,
			R.drawable.preview_backgroud_6 };

	private LayoutInflater inflater;

	public ChangeAdapter(Activity activity) {
		inflater = LayoutInflater.from(activity);
	}

	/**
	 * The drawable of the preset cover at a grid position.
	 */
	public static int getCoverRes(int position) {
		// Valid only for preset positions 0..5; the own-picture position, 6, is past the array and
		// throws ArrayIndexOutOfBoundsException.
		return COVERS[position];
	}

	/**
	 * Preset covers plus the "own picture" cell, which is the last one.
	 */
	public int getTotalItem() {
		// With six presets the grid has seven cells.
		return COVERS.length + 1;
	}

	@Override
	public int getCount() {
		return getTotalItem();
	}

	@Override
	public Object getItem(int position) {
		return position < COVERS.length ? Integer.valueOf(COVERS[position]) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_changebackroud_grid, parent, false);
		}
		ImageView image = (ImageView) convertView.findViewById(R.id.change_cover_image);
		TextView label = (TextView) convertView.findViewById(R.id.change_cover_label);
		if (position < COVERS.length) {
			image.setImageResource(COVERS[position]);
			// Covers fill their cell by cropping, while the add icon stays whole and centred. The
			// scale type and label are set on every bind because a recycled cell may have shown
			// the other kind.
			image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			label.setVisibility(View.GONE);
		} else {
			image.setImageResource(R.drawable.icon_addpic_unfocused);
			image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			label.setVisibility(View.VISIBLE);
			label.setText(R.string.preview_custom);
		}
		return convertView;
	}
}
