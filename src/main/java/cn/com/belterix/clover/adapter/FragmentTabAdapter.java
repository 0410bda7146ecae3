/*
 * Runs a bottom tab bar that maps each FrameLayout in a LinearLayout to one Fragment in the same
 * order. The constructor adds only the first fragment, and the others are added the first time
 * their button is clicked. After that, tabs are shown and hidden rather than replaced. onClick is
 * the single switching path: toPage and toNoticeDetailView go through it by calling callOnClick on
 * a tab button. It styles the selected button green and the rest black, and notifies the optional
 * listeners before and after the switch. Clicking the already-selected tab only raises the
 * double-click callback. toChatPage opens a chat screen for a group or a friend.
 */
package cn.com.belterix.clover.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.entity.NoticeExtra;
import cn.com.belterix.clover.manager.dto.ForumDTO;
import cn.com.belterix.clover.view.FleafChatView;
import cn.com.belterix.clover.view.NoticeDetailView;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.utils.CollectionUtils;
import com.utils.StringUtils;
import com.melvirix.R;

import java.util.List;

public class FragmentTabAdapter implements View.OnClickListener {

	private List<Fragment> fragments; // 一个tab页面对应一个Fragment
	private LinearLayout linearGroup; // 用于切换tab
	private FragmentActivity fragmentActivity; // Fragment所属的Activity
	private int fragmentContentId; // Activity中所要被替换的区域的id
	private int currentTab; // 当前Tab页面索引
	private FragmentManager fm;

	private OnRgsExtraCheckedChangedListener onRgsExtraCheckedChangedListener;
	
	public FragmentTabAdapter(FragmentActivity activity, List<Fragment> fragments, int fragmentContentId, LinearLayout linearGroup) {
		this.fragments = fragments;
		this.linearGroup = linearGroup;
		this.fragmentActivity = activity;
		this.fragmentContentId = fragmentContentId;
		fm = activity.getSupportFragmentManager();
        // A fragment the manager already holds in the content area is dropped before the first tab
        // is added, so only this adapter's fragments are managed (support-v4 r7 has no getFragments()).
        if (fm.findFragmentById(fragmentContentId) != null)
             fm.beginTransaction().remove(fm.findFragmentById(fragmentContentId)).commitAllowingStateLoss();
        // 默认显示第一个页面
        FragmentTransaction ft = fm.beginTransaction();
        // Only tab 0 is added here; currentTab and curIndex both start at 0 to match.
        ft.add(fragmentContentId, fragments.get(0));
        ft.commitAllowingStateLoss();
        // 为每个Tab按钮添加监听事件
		for (int i = 0; i < linearGroup.getChildCount(); i++) {
			FrameLayout frame = (FrameLayout) linearGroup.getChildAt(i);
			// Only the second tab's label depends on the host type.
			if(i == 1){
				Button btn = (Button) frame.getChildAt(0);
				changeTitleByRole(btn);
			}
			frame.getChildAt(0).setOnClickListener(this);
		}
	}
	
	private void changeTitleByRole(Button btn){
		// Host types 4 and 6 get one label and 5 another; any other type keeps the label from the
		// layout.
		switch(AppContext.getInstance().getHost().getType()){
		case 4:
		case 6:
			btn.setText(R.string.st_classroom);
			break;
		case 5:
			btn.setText(R.string.pa_classroom);
			break;
		}
	}
	
	@SuppressLint("NewApi")
	public void toPage(int index) {
		// Routed through onClick, so if index is already selected this only raises the
		// double-click callback.
		Button bt = (Button) ((FrameLayout)linearGroup.getChildAt(index)).getChildAt(0);
		if(bt != null) {
			bt.callOnClick();
		}
	}
	
	@SuppressLint("NewApi")
	public void toChatPage(String groupId, String groupName, String friendId, String friendName, Activity cxt) {
		if(groupId != null) {
			ForumDTO forumDTO = new ForumDTO();
			// For "12:7" the forum id is 12 and the field id is 7. A part that is not a number
			// makes Long.parseLong throw NumberFormatException.
			if(groupId.contains(":")){
				String[] arry = groupId.split(":");
				forumDTO.setId(Long.parseLong(arry[0]));
				forumDTO.setFieldId(Long.parseLong(arry[1]));
			}else{
				// With no colon, "12" gives id 12 and field id 3.
				forumDTO.setFieldId(3L);
				forumDTO.setId(Long.parseLong(groupId));
			}
			forumDTO.setGroupId(groupId);
			forumDTO.setName(groupName);
			Intent intent = new Intent(cxt, FleafChatView.class);
			intent.setAction("notice_action");
			intent.putExtra("key_forum_dto", forumDTO);
			// groupId takes precedence over friendId; if both are null nothing is started. Both
			// branches use request code 2.
			cxt.startActivityForResult(intent, 2);
		}else if(friendId != null) {
			//friend
			Intent intent = new Intent(cxt, FleafChatView.class);
            intent.setAction("notice_action");
            intent.putExtra("key_contact_id",friendId);
            intent.putExtra("key_contact_name",friendName);
            cxt.startActivityForResult(intent, 2);
		}
		
	}
	
	@SuppressLint("NewApi")
	public void toNoticeDetailView(String strExtras) {
		// Selects tab 0 first, so the notice list is the visible tab when the detail screen
		// returns.
		FrameLayout frame =  (FrameLayout) linearGroup.getChildAt(0);
		Button bt = (Button) frame.getChildAt(0);
		if(bt != null) {
			bt.callOnClick();
		}
			if(strExtras != null){
				String id = "";
				// If the text is not JSON or fails to parse, id stays "" and the detail screen is
				// still opened.
				if(StringUtils.isJson(strExtras)){
					try{
					Gson gson = new Gson();
					NoticeExtra extra = gson.fromJson(strExtras, NoticeExtra.class);
					id = extra.getId();
					} catch (JsonParseException e) {
					}
				}
				Intent intent = new Intent(fragmentActivity, NoticeDetailView.class);
				intent.putExtra("id",id);
				fragmentActivity.startActivity(intent);
			}
	}
	
	public interface OnDoubleClickLister {
		public void onDoubleClick(View view, int index);
	}
	
	/**
	 * Receives clicks on the button of the tab that is already current.
	 */
	OnDoubleClickLister doubleClick;
	public void setDoubleClickListener(OnDoubleClickLister doubleClick) {
		this.doubleClick = doubleClick;
	}
	
	@Override
	public void onClick(View v) {
		
		// Compares against curIndex, the tab chosen by the last switch, and treats a click on that
		// button as a reselection.
		if(currentTab < 5 && curIndex >= 0 && curIndex < linearGroup.getChildCount()) {
			FrameLayout frameL = (FrameLayout) linearGroup.getChildAt(curIndex);
			if(frameL.getChildAt(0).getId() == v.getId()) {
				if(doubleClick != null){
					doubleClick.onDoubleClick(v, curIndex);
				}
				return;
			}
		}
		for (int i = 0; i < linearGroup.getChildCount(); i++) {
			FrameLayout frame = (FrameLayout) linearGroup.getChildAt(i);
			if (frame.getChildAt(0).getId() == v.getId()) {
				// curIndex changes now, but currentTab is updated only inside showTab. That is why
				// getCurrentFragment on the next line still returns the tab being left.
				curIndex = i;
				Fragment fragment = fragments.get(i);
				FragmentTransaction ft = obtainFragmentTransaction(i);
				getCurrentFragment().onPause(); // 暂停当前tab
				
				if (onRgsExtraCheckedChangedListener != null) {
					onRgsExtraCheckedChangedListener.onPreChecked(v.getId());
				}
				
				// A fragment that is already added is resumed directly; otherwise it is added to
				// ft for its first display.
				if (fragment.isAdded()) {
					fragment.onResume(); // 启动目标tab的onResume()
				}else {
					ft.add(fragmentContentId, fragment);
				}
				// showTab commits its own show/hide transactions before ft, which holds any add,
				// is committed.
				showTab(i); // 显示目标tab
				ft.commitAllowingStateLoss();
				
				if (onRgsExtraCheckedChangedListener != null) {
					onRgsExtraCheckedChangedListener.OnRgsExtraCheckedChanged(linearGroup, v.getId(), i);
				}
				// The icon arrays have five entries indexed by tab position, so the bar is
				// expected to have at most five tabs.
				ChangButtonState((Button)frame.getChildAt(0), fragmentActivity.getResources().getColor(R.color.green), drawablegreenIcons[i]);
				
			}else {
				ChangButtonState((Button)frame.getChildAt(0), fragmentActivity.getResources().getColor(R.color.black), drawableblackIcons[i]);
			}
		}
	}
	
	/**
	 * Order must match the tab order in linearGroup.
	 */
	private int[]  drawablegreenIcons= {
			R.drawable.ic_interaction_c,
			R.drawable.ic_classroom_c,
			R.drawable.ic_app_c,
			R.drawable.ic_discover_c,
			R.drawable.ic_me_c
	};
	private int[]  drawableblackIcons= {
			R.drawable.ic_interaction_n,
			R.drawable.ic_classroom_n,
			R.drawable.ic_app_n,
			R.drawable.ic_discover_n,
			R.drawable.ic_me_n
	};
	
	private void ChangButtonState(Button bt,int colorState,int drawableTop) {
		Drawable drawable = fragmentActivity.getResources().getDrawable(drawableTop);
		// Reuses the bounds of the current top drawable so the swapped icon keeps its size. The
		// button must already have a top compound drawable.
		drawable.setBounds(bt.getCompoundDrawables()[1].copyBounds());
		bt.setCompoundDrawables(null, drawable, null, null);
		bt.setTextColor(colorState);
	}
	
	/**
	 * Index of the button last switched to by onClick; it is used to detect reselection.
	 */
	int curIndex = 0;
	
	/**
	 * 切换tab
	 */
	private void showTab(int idx) {
		// Uses a separate transaction per fragment, each committed at once: the fragment at idx is
		// shown and every other one hidden.
		for (int i = 0; i < fragments.size(); i++) {
			Fragment fragment = fragments.get(i);
			FragmentTransaction ft = obtainFragmentTransaction(idx);

			if (idx == i) {
				ft.show(fragment);
			}else {
				ft.hide(fragment);
			}
			ft.commitAllowingStateLoss();
		}
		currentTab = idx; // 更新目标tab为当前tab
	}
	
	/**
	 * 获取一个新的FragmentTransaction
	 */
	private FragmentTransaction obtainFragmentTransaction(int index) {
		FragmentTransaction ft = fm.beginTransaction();
		return ft;
	}
	
	public int getCurrentTab() {
		return currentTab;
	}
	
	/**
	 * Returns the fragment for currentTab, which changes only when showTab runs.
	 */
	public Fragment getCurrentFragment() {
		return fragments.get(currentTab);
	}

	/**
	 * onPreChecked runs before the switching transactions are built; OnRgsExtraCheckedChanged runs
	 * after they are committed, with the new tab index.
	 */
	public interface OnRgsExtraCheckedChangedListener {
		void OnRgsExtraCheckedChanged(LinearLayout linearGroup, int checkedId, int index);
		void onPreChecked(int checkedId);
	}

	public OnRgsExtraCheckedChangedListener getOnRgsExtraCheckedChangedListener() {
		return onRgsExtraCheckedChangedListener;
	}

	public void setOnRgsExtraCheckedChangedListener(OnRgsExtraCheckedChangedListener onRgsExtraCheckedChangedListener) {
		this.onRgsExtraCheckedChangedListener = onRgsExtraCheckedChangedListener;
	}
}
