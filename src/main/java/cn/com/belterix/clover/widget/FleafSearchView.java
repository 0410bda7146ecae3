/*
 * Builds a search box from the search_view layout: an EditText, a search button and a clear
 * button. All three share one click listener that dispatches by view identity. Each text edit
 * updates the buttons and forwards changed text to OnQueryTextListener. The search button, or the
 * IME search or Enter action, submits non-empty text; once supportCancel is set, it calls the
 * cancel listener instead. The soft keyboard is shown by posting a runnable and hidden directly,
 * with isShowIme tracking the last requested state.
 */
package cn.com.belterix.clover.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvirix.R;

/**
 * 搜索控件
 * 
 */
public class FleafSearchView extends LinearLayout {

	private OnQueryTextListener mOnQueryChangeListener;
	private TextView mSearchButton;
	private View mClearButton;
	private EditText mQueryTextView;
	private CharSequence mOldQueryText;
	private boolean isShowIme;
	private View.OnClickListener cancelClickListener;

	/**
	 * After this call, the search button reads as cancel, and onSearchClicked runs the given
	 * listener instead of submitting.
	 */
	public void supportCancel(View.OnClickListener cancelListener) {
		cancelClickListener = cancelListener;
		mSearchButton.setText(R.string.cancel);
	}

	/**
	 * 提交回调
	 * */
	public static interface OnQueryTextListener {
		boolean onQueryTextSubmit(String query);

		boolean onQueryTextChange(String newText);
	}

	public void setOnQueryTextListener(OnQueryTextListener listener) {
		mOnQueryChangeListener = listener;
	}

	public FleafSearchView(Context context) {
		this(context, null);
	}

	public void setHintText(int resid){
		mQueryTextView.setHint(resid);
	}
	
	/**
	 * 构造函数
	 * */
	public FleafSearchView(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflates the layout into this view, so the child views below can be found on it.
		inflater.inflate(R.layout.search_view, this, // we are the parent
				true); // attach

		mSearchButton = (TextView) findViewById(R.id.search_button);
		mClearButton = findViewById(R.id.search_clear_button);
		mSearchButton.setOnClickListener(mOnClickListener);
		mClearButton.setOnClickListener(mOnClickListener);

		mQueryTextView = (EditText) findViewById(R.id.search_src_text);
		mQueryTextView.setOnClickListener(mOnClickListener);

		mQueryTextView.addTextChangedListener(mTextWatcher);
		mQueryTextView.setOnEditorActionListener(mEditorActionListener);
	}

	private void updateSearchButton(boolean hasText) {
		// hasFocus is also true when a child has focus, so the buttons show only while there is
		// text and the box is being edited.
		int visibility = hasText && hasFocus() ? View.VISIBLE : View.GONE;
		mSearchButton.setVisibility(visibility);
		mClearButton.setVisibility(visibility);
	}
	
	/**
	 * 编辑框点击事件
	 * */
	private void onTextClicked() {
		// isShowIme stops repeated taps from posting the keyboard again; it is cleared only when
		// setImeVisibility(false) runs from a search click.
		if (!isShowIme) {
			setImeVisibility(true);
		}
	}

	/**
	 * 提交事件
	 * */
	private void onSearchClicked() {
		// The keyboard is hidden before either the cancel or the submit branch runs.
		setImeVisibility(false);
		if (cancelClickListener != null) {
			cancelClickListener.onClick(mSearchButton);
			return;
		}
		String query = mQueryTextView.getText().toString();
		// Empty text is never submitted, and the listener's return value is ignored.
		if (mOnQueryChangeListener != null && !TextUtils.isEmpty(query)) {
			mOnQueryChangeListener.onQueryTextSubmit(query);
		}
	}

	/**
	 * 清空事件
	 * */
	private void onClearClicked() {
		// Setting empty text fires the text watcher, which hides the buttons and reports the empty
		// query.
		mQueryTextView.setText("");
	}

	/**
	 * 编辑改变事件
	 * */
	private void onTextChanged(CharSequence newText) {
		// Button state comes from the field's current text. The callback fires only when the new
		// text differs from the last one; mOldQueryText starts as null, so the first change always
		// fires.
		CharSequence text = mQueryTextView.getText();
		updateSearchButton(!TextUtils.isEmpty(text));
		if (mOnQueryChangeListener != null
				&& !TextUtils.equals(newText, mOldQueryText)) {
			mOnQueryChangeListener.onQueryTextChange(newText.toString());
		}
		mOldQueryText = newText.toString();
	}

	private TextWatcher mTextWatcher = new TextWatcher() {

		public void beforeTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			FleafSearchView.this.onTextChanged(s);
		}

		public void afterTextChanged(Editable s) {
		}
	};

	private TextView.OnEditorActionListener mEditorActionListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			boolean handled = false;
			// Submits on the IME search action or on any Enter key event, whatever the action id.
			if (actionId == EditorInfo.IME_ACTION_SEARCH
					|| (event != null
							&& event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
				onSearchClicked();
				handled = true;
			}
			return handled;
		}
	};

	private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (v == mSearchButton) {
				onSearchClicked();
			} else if (v == mClearButton) {
				onClearClicked();
			} else if (v == mQueryTextView) {
				onTextClicked();
			}
		}
	};

	/**
	 * Posted rather than run directly, so the keyboard request happens on a later pass of the
	 * view's message queue.
	 */
	private Runnable mShowImeRunnable = new Runnable() {
		public void run() {
			InputMethodManager imm = (InputMethodManager) getContext()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				imm.showSoftInput(mQueryTextView, 0);
			}
		}
	};

	private void setImeVisibility(final boolean visible) {
		isShowIme = visible;
		if (visible) {
			post(mShowImeRunnable);
		} else {
			// Drops any pending show first, so a queued request cannot reopen the keyboard after
			// this hide.
			removeCallbacks(mShowImeRunnable);
			InputMethodManager imm = (InputMethodManager) getContext()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				imm.hideSoftInputFromWindow(getWindowToken(), 0);
			}
		}
	}
}
