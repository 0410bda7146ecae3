/*
 * Holds the tag data and a set of pre-selected positions for a flow layout; subclasses build each
 * tag's view in getView. setSelectedList announces each change through the single registered
 * OnDataChangedListener.
 */
package cn.com.belterix.clover.adapter;

import android.view.View;

import cn.com.belterix.clover.widget.FlowLayout;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Builds the tag views of a TagFlowLayout from a list and holds the positions shown as selected
 * when the tags are (re)built.
 */
public abstract class TagAdapter<T> {

	public interface OnDataChangedListener {
		void onChanged();
	}

	private List<T> mTagDatas;
	private OnDataChangedListener mOnDataChangedListener;
	/**
	 * A set, so a position repeated in setSelectedList is stored once.
	 */
	private HashSet<Integer> mCheckedPosList = new HashSet<Integer>();

	public TagAdapter(List<T> datas) {
		mTagDatas = datas != null ? datas : new ArrayList<T>();
	}

	public void setOnDataChangedListener(OnDataChangedListener listener) {
		mOnDataChangedListener = listener;
	}

	/**
	 * Positions to show as selected; positions outside the list are ignored.
	 */
	public void setSelectedList(int... positions) {
		// The old selection is dropped first, so a call with no arguments clears every selection
		// and still notifies.
		mCheckedPosList.clear();
		if (positions != null) {
			for (int pos : positions) {
				if (pos >= 0 && pos < getCount()) {
					mCheckedPosList.add(pos);
				}
			}
		}
		notifyDataChanged();
	}

	/**
	 * Returns the live set, not a copy; changes made to it skip notifyDataChanged.
	 */
	public HashSet<Integer> getPreCheckedList() {
		return mCheckedPosList;
	}

	public int getCount() {
		return mTagDatas.size();
	}

	public T getItem(int position) {
		return mTagDatas.get(position);
	}

	public void notifyDataChanged() {
		// With no listener registered, the change is not announced.
		if (mOnDataChangedListener != null) {
			mOnDataChangedListener.onChanged();
		}
	}

	public abstract View getView(FlowLayout parent, int position, T t);
}
