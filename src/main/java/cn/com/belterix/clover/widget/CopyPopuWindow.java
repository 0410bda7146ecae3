/*
 * Shows a popup whose content is inflated from a layout, built on PopupWindowHelper. A tap
 * anywhere on the content closes it. Every dismiss through this class runs the base dismissal
 * first and then notifies an optional WindowDismissListener. The title and passcode text views are
 * bound only inside getView, so getView must have run before setTvText, setTvOnClickListener or
 * getPasscodeResetText.
 */
package cn.com.belterix.clover.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import cn.com.belterix.clover.utils.PopupWindowHelper;

import com.melvirix.R;

public class CopyPopuWindow extends PopupWindowHelper{
	
	TextView tv;
	private TextView tvPasscode;
	private WindowDismissListener dismissListener;
	
	public void setDismissListener(WindowDismissListener dismissListener) {
		this.dismissListener = dismissListener;
	}

	public CopyPopuWindow(Context context, View parent) {
		super(context, parent);
	}

	@Override
	public View getView() {
		// Binds tv and tvPasscode as a side effect; the accessor methods below rely on these
		// fields.
		View view = View.inflate(mContext, R.layout.copy_popuwindow, null);
		tv = (TextView) view.findViewById(R.id.dialog_title);
		tvPasscode = (TextView) view.findViewById(R.id.id_dialog_passcode_reset);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		return view;
	}

	@Override
	public void show() {
		// Shows the popup at the parent with vertical fill gravity and no offset.
		popupWindow.showAtLocation(parent, Gravity.FILL_VERTICAL, 0, 0);
	}
	
	@Override
	public void dismiss(){
		super.dismiss();
		// The listener is optional and runs only after the popup has already been dismissed.
		if(dismissListener != null){
			dismissListener.dismiss();
		}
	}
	
	public void setTvText(String text){
		tv.setText(text);
	}
	
	public static interface WindowDismissListener{
		void dismiss();
	}
	
	/**
	 * A null listener does not clear the click handler; instead, tapping the title dismisses the
	 * popup.
	 */
	public void setTvOnClickListener(View.OnClickListener listener){
		if(listener != null){
			tv.setOnClickListener(listener);
		}else{
			tv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
		}
	}
	
	/**
	 * Reveals the label as well as returning it, so calling this getter changes what the user
	 * sees.
	 */
	public TextView getPasscodeResetText(){
		tvPasscode.setVisibility(View.VISIBLE);
		return tvPasscode;
	}

}
