package cn.com.belterix.clover.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import cn.com.belterix.clover.adapter.TagAdapter;

/**
 * A FlowLayout of tags built by a TagAdapter, with one tag chosen at a time: a tapped tag becomes
 * the selected one (View.setSelected, which the tag background shows) and the OnTagClickListener
 * is told. The adapter's preset selection (setSelectedList) is applied whenever its data changes.
 */
public class TagFlowLayout extends FlowLayout implements TagAdapter.OnDataChangedListener {

	public interface OnTagClickListener {
		boolean onTagClick(View view, int position, FlowLayout parent);
	}

	private TagAdapter mTagAdapter;
	private OnTagClickListener mOnTagClickListener;

	public TagFlowLayout(Context context) {
		super(context);
	}

	public TagFlowLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TagFlowLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnTagClickListener(OnTagClickListener onTagClickListener) {
		mOnTagClickListener = onTagClickListener;
	}

	public void setAdapter(TagAdapter adapter) {
		mTagAdapter = adapter;
		mTagAdapter.setOnDataChangedListener(this);
		changeAdapter();
	}

	@SuppressWarnings("unchecked")
	private void changeAdapter() {
		removeAllViews();
		for (int i = 0; i < mTagAdapter.getCount(); i++) {
			View tagView = mTagAdapter.getView(this, i, mTagAdapter.getItem(i));
			tagView.setSelected(mTagAdapter.getPreCheckedList().contains(i));
			final int position = i;
			tagView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					select(position);
					if (mOnTagClickListener != null) {
						mOnTagClickListener.onTagClick(v, position, TagFlowLayout.this);
					}
				}
			});
			addView(tagView);
		}
	}

	private void select(int position) {
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setSelected(i == position);
		}
	}

	@Override
	public void onChanged() {
		changeAdapter();
	}
}
