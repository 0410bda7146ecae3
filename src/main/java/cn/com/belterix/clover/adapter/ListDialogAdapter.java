/*
 * Feeds a ListView with TagItem rows. getView reuses each row's ViewHolder and, on every bind,
 * sets the title, colours it by isEnabled and shows the check image according to showSelection.
 * One flag, checkEnabled, drives both areAllItemsEnabled and isEnabled, so a row that cannot be
 * tapped is always the row drawn grey.
 */
package cn.com.belterix.clover.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.belterix.clover.model.TagItem;

import com.melvirix.R;

import java.util.List;

/**
 * Rows of a FoxListViewDialog: the title of each TagItem. With showSelection a selected item
 * (TagItem.isSelected) carries a check mark; with checkEnabled an item whose TagItem.isEnabled is
 * false is greyed and cannot be tapped.
 */
public class ListDialogAdapter extends BaseAdapter {

	/**
	 * Held by reference, not copied. A null list gives a count of zero.
	 */
	private List<TagItem> items;
	private boolean showSelection;
	private boolean checkEnabled;
	private LayoutInflater inflater;
	private Context context;

	public ListDialogAdapter(List<TagItem> items, boolean showSelection, Context context, boolean checkEnabled) {
		this.items = items;
		this.showSelection = showSelection;
		this.context = context;
		this.checkEnabled = checkEnabled;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public TagItem getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean areAllItemsEnabled() {
		// False here tells the ListView to ask isEnabled row by row; with checkEnabled off, every
		// row counts as enabled.
		return !checkEnabled;
	}

	@Override
	public boolean isEnabled(int position) {
		// Example: with checkEnabled true, a TagItem whose isEnabled is false gives false here, so
		// the row is not clickable and getView paints its title gray.
		return !checkEnabled || getItem(position).isEnabled();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A recycled row already carries its ViewHolder in its tag, so the findViewById lookups
		// run only when a row is first inflated.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.center_dialog_item, parent, false);
			holder = new ViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.dialog_item_title);
			holder.check = (ImageView) convertView.findViewById(R.id.dialog_item_check);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		TagItem item = getItem(position);
		holder.title.setText(item.getTitle());
		holder.title.setTextColor(context.getResources().getColor(
				isEnabled(position) ? R.color.main_text : R.color.gray));
		// Visibility is set on every bind because a recycled row may still show the previous
		// item's check.
		holder.check.setVisibility(showSelection && item.isSelected() ? View.VISIBLE : View.GONE);
		return convertView;
	}

	static class ViewHolder {
		TextView title;
		ImageView check;
	}
}
