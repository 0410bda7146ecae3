/*
 * Builds and drives the row for a single user in the selectable contact tree: the row shows the
 * name, a round avatar loaded from a URL built from the server host and user id, and a checkbox.
 * Users with isHas set get a disabled box with no listener; others update their node and item on
 * change and forward the event to the registered listener. toggleSelectionMode shows or hides the
 * box, and toggle checks it only while edit mode is on.
 */
package cn.com.belterix.clover.holder;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.common.BeanFactoryProxy;
import cn.com.belterix.clover.manager.utils.Constants;
import cn.com.belterix.clover.model.TreeNode;
import cn.com.belterix.clover.model.User;

import com.tools.HttpUtils;
import com.utils.BitmapManager;
import com.melvirix.R;

/**
 * GroupItemViewHolder
 * <p>用户角色树节点的视图持有者</p>
 *
 */
public class GroupItemViewHolder extends TreeNode.BaseNodeViewHolder<User> {
	
	private ImageView faceImage;
	private TextView nameText;
	private CheckBox nodeSelector;
	/**
	 * Remembered from toggleSelectionMode so toggle can leave the box alone outside edit mode.
	 */
	private boolean editModeEnabled;
	private OnCheckedChangeListener listener;
	public GroupItemViewHolder setOnCheckedChangeListener(OnCheckedChangeListener listener){
		this.listener = listener;
		return this;
	}

	private HttpUtils httpUtils;
	private BitmapManager bmManager;
	
	public GroupItemViewHolder(Context context) {
		super(context);
		// Both helpers are fetched once per holder at construction, so the bean and the bitmap
		// manager must be available before any holder is created.
		httpUtils = (HttpUtils) BeanFactoryProxy.getBean("httpUtils");
		bmManager = AppContext.getInstance().getBitmapManager();
	}
	
	@Override
	public View createNodeView(final TreeNode node, final User item) {
		View convertView = LayoutInflater.from(context).inflate(R.layout.item_conversation_contact_child, null);
		convertView.setBackgroundColor(Color.TRANSPARENT);
		faceImage = (ImageView) convertView.findViewById(R.id.view_item_contact_child_icon);
		nameText = (TextView) convertView.findViewById(R.id.view_item_contact_child_tv);
		nodeSelector = (CheckBox) convertView.findViewById(R.id.cb_user_selected);
		if(item.isHas()){
			nodeSelector.setBackgroundResource(R.drawable.forum_members_checker_enable);
			nodeSelector.setEnabled(false);
		}else{
			nodeSelector.setBackgroundResource(R.drawable.forum_members_selected);
			nodeSelector.setEnabled(true);
			nodeSelector.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					// Skips echoes from programmatic setChecked calls whose value already matches
					// the node, so the listener fires only for real changes.
					if(isChecked!=node.isSelected()){
						node.setSelected(isChecked);
						item.setChecked(isChecked);
						if(listener!=null){
							nodeSelector.setTag(node);
							listener.onCheckedChanged(nodeSelector, isChecked);
						}
					}
				}
			});
		}
		nameText.setText(item.getName());

		//头像
		String uid = String.valueOf(item.getUserId());
		String avatarUrl = Constants.buildAvatarUrl(httpUtils.getHost(), uid);
		bmManager.displayRoundImage(avatarUrl, faceImage, -1);
		return convertView;
	}


	@Override
	public void toggleSelectionMode(boolean editModeEnabled) {
		this.editModeEnabled = editModeEnabled;
		// The user whose id equals 10 never shows the box, even in edit mode; for every other user
		// in edit mode the box is shown and synced with the node's selection.
		if (((User) mNode.getValue()).getUserId() != Integer.parseInt("10") && editModeEnabled) {
			nodeSelector.setVisibility(View.VISIBLE);
			nodeSelector.setChecked(mNode.isSelected());
		} else {
			nodeSelector.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean toggle(boolean active) {
		// Returns false before createNodeView has built the box.
		if (nodeSelector == null)
			return false;
		if (editModeEnabled) {
			// Outside edit mode the box is left unchanged, yet true is still returned.
			nodeSelector.setChecked(active);
		}
		return true;
	}
}
