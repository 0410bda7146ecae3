/*
 * Shows a titled ListView bound to the given adapter and keeps the adapter so flush() can ask it
 * to redraw. show() and dismiss() are overridden to tell the optional display listener.
 * onDialogShow fires before the rows are refreshed and before the window appears, and onDialogHide
 * fires only when a dialog that was showing is actually closed.
 */
package cn.com.belterix.clover.dialog;

import android.app.Dialog;
import android.content.Context;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.belterix.clover.adapter.ListDialogAdapter;

import com.melvirix.R;

/**
 * A dialog with a title and a list of choices (ListDialogAdapter rows). The caller handles a
 * choice through setOnItemClickListener and closes the dialog itself; the display listener hears
 * each show and each close.
 */
public class FoxListViewDialog extends Dialog {

	/**
	 * Told when the dialog is shown (before it appears, so the rows can be refreshed) and when it
	 * is closed.
	 */
	public interface OnDialogDisplayListener {
		void onDialogShow();

		void onDialogHide();
	}

	private ListDialogAdapter adapter;
	private ListView listView;
	private OnDialogDisplayListener onDialogDisplayListener;

	public FoxListViewDialog(Context context, int titleRes, ListDialogAdapter adapter) {
		super(context, R.style.dialog);
		this.adapter = adapter;
		setContentView(R.layout.dialog_listview);
		// A tap outside also goes through dismiss(), so onDialogHide fires for it too.
		setCanceledOnTouchOutside(true);
		TextView title = (TextView) findViewById(R.id.dialog_title);
		title.setText(titleRes);
		listView = (ListView) findViewById(R.id.dialog_list);
		listView.setAdapter(adapter);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		listView.setOnItemClickListener(listener);
	}

	public void setOnDialogDisplayListener(OnDialogDisplayListener listener) {
		this.onDialogDisplayListener = listener;
	}

	/**
	 * Redraws the rows from the adapter's items (after their titles or selection changed).
	 */
	public void flush() {
		adapter.notifyDataSetChanged();
	}

	@Override
	public void show() {
		// The plain show() always refreshes the rows; call show(false) to skip that.
		show(true);
	}

	/**
	 * Shows the dialog; with flush the rows are redrawn first.
	 */
	public void show(boolean flush) {
		if (onDialogDisplayListener != null) {
			onDialogDisplayListener.onDialogShow();
		}
		if (flush) {
			flush();
		}
		super.show();
	}

	@Override
	public void dismiss() {
		// This is read before super.dismiss() clears the showing state. A second dismiss(), or one
		// on a dialog that was never shown, does not call onDialogHide.
		boolean wasShowing = isShowing();
		super.dismiss();
		if (wasShowing && onDialogDisplayListener != null) {
			onDialogDisplayListener.onDialogHide();
		}
	}
}
