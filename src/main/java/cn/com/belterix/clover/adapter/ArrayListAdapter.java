/*
 * Holds the rows for list adapters and answers count, item and id from them; subclasses supply
 * only getView and use mContext for inflating.
 */
package cn.com.belterix.clover.adapter;

import android.app.Activity;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Base adapter over a list: subclasses only build the row in getView. setList replaces the list
 * (the given list itself is kept, not a copy) and redraws.
 */
public abstract class ArrayListAdapter<T> extends BaseAdapter {

	protected Activity mContext;

	protected List<T> mList = new ArrayList<T>();

	public ArrayListAdapter(Activity context) {
		this.mContext = context;
	}

	public void setList(List<T> list) {
		// A null list becomes an empty one, so getCount never sees null.
		this.mList = list != null ? list : new ArrayList<T>();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public T getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so a row's id changes when rows move.
		return position;
	}
}
