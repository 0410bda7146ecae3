/*
 * Builds and drives the row for a group node in a selectable contact tree: createNodeView inflates
 * the row, stores the node and its group, and shows how many members are checked out of the total.
 * Checking the row's box cascades the choice down through the subtree via markGroupStatus, then
 * notifies the registered listener. toggleSelectionMode and UpdateTitle later resync the box and
 * the count from the group's refreshed check count, so both depend on the fields createNodeView
 * sets and must not run before it.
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

import cn.com.belterix.clover.model.ContactGroup;
import cn.com.belterix.clover.model.TreeNode;
import cn.com.belterix.clover.model.User;

import com.melvirix.R;

/**
 * ContactGroupViewHolder
 * <p>组别树节点视图持有者</p>
 *
 */
public class ContactGroupViewHolder extends TreeNode.BaseNodeViewHolder<ContactGroup> {

	private TextView titleText;
	private ImageView arrowImage;
	private CheckBox nodeSelector;
	private OnCheckedChangeListener listener;
	private TextView countText;
	/**
	 * node, group and the views above are set only by createNodeView; toggleSelectionMode and
	 * UpdateTitle read them without null checks.
	 */
	private TreeNode node;
	private ContactGroup group;
	
	public ContactGroupViewHolder setOnCheckedChangeListener(OnCheckedChangeListener listener){
		this.listener = listener;
		return this;
	}
	
	public ContactGroupViewHolder(Context context) {
		super(context);
	}
	
	@Override
	public View createNodeView(final TreeNode node, final ContactGroup item) {
		this.group = item;
		this.node = node;
		View convertView = LayoutInflater.from(context).inflate(R.layout.item_conversation_contact_group, null);
		convertView.setBackgroundColor(Color.TRANSPARENT);
		titleText = (TextView) convertView.findViewById(R.id.view_item_contact_group_tv);
		arrowImage = (ImageView) convertView.findViewById(R.id.view_item_contact_group_iv);
		countText = (TextView) convertView.findViewById(R.id.view_item_contact_group_nums);
		convertView.findViewById(R.id.hr).setVisibility(View.VISIBLE);

		int all = item.getCount();
		// Once anything is checked the text shows both numbers, otherwise only the total: with 3
		// of 10 checked the format string gets 3 and 10, with 0 checked the text is just "10".
		int check = item.forceRefreshCheckCount();
		if(check > 0){
			countText.setText(context.getString(R.string.format_page_index, check, all));
		}else{
			countText.setText(String.valueOf(all));
		}

		titleText.setText(item.getName());
		nodeSelector = (CheckBox) convertView.findViewById(R.id.cb_all_selected);
		nodeSelector.setBackgroundResource(R.drawable.forum_members_selected);
		nodeSelector.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
										 boolean isChecked) {
				// Makes programmatic setChecked calls harmless: toggleSelectionMode and
				// UpdateTitle set the node's selection before the box, so the listener sees equal
				// values and skips a second cascade.
				if(node.isSelected()!=isChecked){
					node.setSelected(isChecked);
					item.setChecked(isChecked);
					markGroupStatus(node, isChecked);
					if(listener!=null){
						nodeSelector.setTag(node);
						listener.onCheckedChanged(nodeSelector, isChecked);
					}
				}
			}
		});
		return convertView;
	}

	@Override
	public boolean toggle(boolean active) {
		// Returns false, leaving the arrow alone, before the view exists or when the group has no
		// members.
		if (arrowImage == null || group.getCount() == 0)
			return false;
		arrowImage.setSelected(active);
		return true;
	}

	/**
	 * Walks the subtree depth first: User nodes whose isHas is true keep their state, other users
	 * are set and their holders toggled, and every visited node, this group included, then gets
	 * UpdateTitle, so each one needs a view holder.
	 */
	private void markGroupStatus(TreeNode node, boolean isChecked){
		if(node.getValue() instanceof User){
			User mode = (User) node.getValue();
			if(!mode.isHas()){
				mode.setChecked(isChecked);
				node.setSelected(isChecked);
				node.getViewHolder().toggle(isChecked);
			}
		}
		if(!node.isLeaf()){
			for(TreeNode child : node.getChildren()){
				markGroupStatus(child, isChecked);
			}
		}
		node.getViewHolder().UpdateTitle(isChecked);
	}
	
	@Override
	public void toggleSelectionMode(boolean editModeEnabled) {
		nodeSelector.setVisibility(editModeEnabled ? View.VISIBLE : View.GONE);

		// An empty group leaves the box as it was; otherwise it is checked only when every member
		// is checked, e.g. 10 of 10, and unchecked for 9 of 10.
		if(group.getCount() > 0){
			if (group.forceRefreshCheckCount() != group.getCount()) {
				node.setSelected(false);
				nodeSelector.setChecked(false);
			}else{
				node.setSelected(true);
				nodeSelector.setChecked(true);
			}
		}
	}

	@Override
	public void UpdateTitle(boolean isChecked) {
		if(countText != null){
			int check = group.forceRefreshCheckCount();
			int all = group.getCount();
			if(check > 0){
				// A partial count such as 4 of 10 only updates the text and leaves the box in its
				// current state; only full or zero counts change it.
				if(all == check){
					node.setSelected(true);
					nodeSelector.setChecked(true);
				}
				countText.setText(context.getString(R.string.format_page_index, check, all));
			}else{
				countText.setText(String.valueOf(all));
				node.setSelected(false);
				nodeSelector.setChecked(false);
			}
		}
	}
}
