/*
 * A full-width popup at the bottom of the screen offering group member and admin actions. The
 * forum role decides which rows show: "2" shows all four action rows, "1" shows only the add and
 * delete member rows, and any other value keeps the layout's own visibility. Every row's clicks go
 * to the Context, cast to View.OnClickListener, so the context must implement that interface or
 * construction throws ClassCastException. show and hide do nothing if the popup is already in that
 * state.
 */
package cn.com.belterix.clover.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.melvirix.R;

public class GroupMemberManagePopupWindow extends PopupWindow{
	private static final String FORUM_ROLE_CREATER = "2";
	private static final String FORUM_ROLE_ADMIN = "1";
	@SuppressWarnings("unused")
	private static final String FORUM_ROLE_PERSONAL = "0";
	
	private View anchorView;
	private RelativeLayout ll_delete_group_members;
	private RelativeLayout ll_add_group_members;
	private RelativeLayout ll_delete_admin_setting;
	private RelativeLayout ll_add_admin_setting;
	private RelativeLayout ll_cancel;
	
	private Context mContext;
	private LayoutInflater inflater;
	private String forumRole;
	
	/**
	 * This constructor must be used for show() to work, since it stores the anchor and builds the
	 * content; the AttributeSet constructor does neither.
	 */
	public GroupMemberManagePopupWindow(Context c, View anchorView, String forumRole) {
		this.mContext = c;
		this.anchorView = anchorView;
		this.forumRole = forumRole;
		inflater = LayoutInflater.from(mContext);
		init();
		initEvent();
	}
	
	public GroupMemberManagePopupWindow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	private void init() {
		View v = inflater.inflate(R.layout.popup_group_manage_layout, null);
		ll_delete_group_members = (RelativeLayout) v.findViewById(R.id.ll_delete_group_members);
		ll_add_group_members = (RelativeLayout) v.findViewById(R.id.ll_add_group_members);
		ll_delete_admin_setting = (RelativeLayout) v.findViewById(R.id.ll_delete_admin_setting);
		ll_add_admin_setting = (RelativeLayout) v.findViewById(R.id.ll_add_admin_setting);
		
		// equals is called on the constant, so a null role matches no branch and throws nothing.
		if (FORUM_ROLE_CREATER.equals(forumRole)) {
			ll_delete_group_members.setVisibility(View.VISIBLE);
			ll_add_group_members.setVisibility(View.VISIBLE);
			ll_delete_admin_setting.setVisibility(View.VISIBLE);
			ll_add_admin_setting.setVisibility(View.VISIBLE);
		} else if (FORUM_ROLE_ADMIN.equals(forumRole)) {
			ll_delete_group_members.setVisibility(View.VISIBLE);
			ll_add_group_members.setVisibility(View.VISIBLE);
			ll_delete_admin_setting.setVisibility(View.GONE);
			ll_add_admin_setting.setVisibility(View.GONE);
		}
		
		ll_cancel = (RelativeLayout) v.findViewById(R.id.ll_cancel);
		
		// A background drawable is set together with outside-touchable so that a tap outside
		// dismisses the popup.
		setBackgroundDrawable(new ColorDrawable());
		// Full screen width, with the height fitted to the rows.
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
		// Each row's view id lets the context's onClick tell the actions apart.
		ll_delete_group_members.setOnClickListener((View.OnClickListener) mContext);
        ll_add_group_members.setOnClickListener((View.OnClickListener) mContext);
        ll_delete_admin_setting.setOnClickListener((View.OnClickListener) mContext);
        ll_add_admin_setting.setOnClickListener((View.OnClickListener) mContext);
		ll_cancel.setOnClickListener((View.OnClickListener) mContext);
	}
	
	public void show() {
		if (!isShowing()) {
			// Shown at the bottom of the anchor's window with no offset.
			showAtLocation(anchorView, Gravity.BOTTOM,0, 0);
		}
	}
	
	public void hide() {
		if (isShowing()) {
			dismiss();
		}
	}
}
