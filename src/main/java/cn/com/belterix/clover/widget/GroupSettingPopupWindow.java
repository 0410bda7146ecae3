/*
 * A full-width popup at the bottom of the screen for choosing how group messages arrive: receive
 * with an alert, receive without one, or not receive. GroupInfoActivity reaches it through
 * RefreshWindowState and calls noticeRefresh with the chosen index, which moves the check mark to
 * the matching row. Row clicks go to the Context, cast to View.OnClickListener, so the context
 * must implement that interface.
 */
package cn.com.belterix.clover.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import cn.com.belterix.clover.view.GroupInfoActivity;

import com.melvirix.R;

public class GroupSettingPopupWindow extends PopupWindow implements GroupInfoActivity.RefreshWindowState{
	/**
	 * These values are the indexes that noticeRefresh expects.
	 */
	private static final int RECEIVE_ALERT = 0;
	private static final int RECEIVE_UNALERT = 1;
	private static final int UNRECEIVE = 2;
	
	private View anchorView;
	private RelativeLayout ll_receive_alert;
	private RelativeLayout ll_receive_unalert;
	private RelativeLayout ll_unreceive;
	private RelativeLayout ll_cancel;
	
	private ImageView img_receive_alert;
	private ImageView img_receive_unalert;
	private ImageView img_unreceive;
	
	private Context mContext;
	private LayoutInflater inflater;
	
	public GroupSettingPopupWindow(Context c, View anchorView) {
		this.mContext = c;
		this.anchorView = anchorView;
		inflater = LayoutInflater.from(mContext);
		init();
		initEvent();
	}
	
	public GroupSettingPopupWindow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private void init() {
		View v = inflater.inflate(R.layout.popup_group_setting_layout, null);
		ll_receive_alert = (RelativeLayout)v.findViewById(R.id.ll_receive_alert);
		ll_receive_unalert = (RelativeLayout)v.findViewById(R.id.ll_receive_unalert);
		ll_unreceive = (RelativeLayout)v.findViewById(R.id.ll_unreceive);
		ll_cancel = (RelativeLayout)v.findViewById(R.id.ll_cancel);
		
		img_receive_alert = (ImageView)v.findViewById(R.id.img_receive_alert);
		img_receive_unalert = (ImageView)v.findViewById(R.id.img_receive_unalert);
		img_unreceive = (ImageView)v.findViewById(R.id.img_unreceive);
		
		// A background drawable with outside-touchable lets a tap outside dismiss the popup.
		setBackgroundDrawable(new ColorDrawable());
		setWidth(WindowManager.LayoutParams.FILL_PARENT);
		setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		setContentView(v);
		setOutsideTouchable(true);
		setFocusable(true);
		setTouchable(true);
		setAnimationStyle(R.style.PpopupGroupSettingStyle);
		update();
	}
	
	private void initEvent() {
		// Clicks are handled by the context, which tells rows apart by view id and can then call
		// noticeRefresh.
		ll_receive_alert.setOnClickListener((View.OnClickListener)mContext);
		ll_unreceive.setOnClickListener((View.OnClickListener)mContext);
		ll_cancel.setOnClickListener((View.OnClickListener)mContext);
	}
	
	public void show() {
		// Does nothing if already showing, so repeated calls don't stack windows.
		if (!isShowing()) {
			showAtLocation(anchorView, Gravity.BOTTOM,0, 0);
		}
	}
	
	public void hide() {
		if (isShowing()) {
			dismiss();
		}
	}

	@Override
	public void noticeRefresh(int index) {
		// All three check marks are switched, and any unknown index is
		// treated the same as receive-unalert.
		switch (index) {
		// For example, index 0 shows only the alert mark and index 2 shows only the unreceive
		// mark.
		case RECEIVE_ALERT:
			img_receive_alert.setVisibility(View.VISIBLE);
			img_receive_unalert.setVisibility(View.GONE);
			img_unreceive.setVisibility(View.GONE);
			break;
		case UNRECEIVE:
			img_receive_alert.setVisibility(View.GONE);
			img_receive_unalert.setVisibility(View.GONE);
			img_unreceive.setVisibility(View.VISIBLE);
			break;
		case RECEIVE_UNALERT:
		default:
			img_receive_alert.setVisibility(View.GONE);
			img_receive_unalert.setVisibility(View.VISIBLE);
			img_unreceive.setVisibility(View.GONE);
			break;
		}
		
	}

}
