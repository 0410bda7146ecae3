/*
 * Filters contacts held by the application context against a search keyword and shows the matches
 * as rows with an avatar, a name and an optional group label. Each setFilterKeywords overload
 * clears the shared contactItems list and refills it from its own source through isUserFilter. It
 * then sorts the list with PinyinComparator and calls notifyDataSetChanged, and getCount, getItem
 * and getView all read that same list. setCacheHasMembers stores IDs that only the action-based
 * overload reads, to mark matching rows as selected.
 */
package cn.com.belterix.clover.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.common.BeanFactoryProxy;
import cn.com.belterix.clover.common.sort.PinyinComparator;
import cn.com.belterix.clover.manager.utils.Constants;
import cn.com.belterix.clover.model.ContactItem;
import cn.com.belterix.tweet.entity.Attachment;

import com.media.FoxBitmap;
import com.tools.HttpUtils;
import com.utils.BitmapManager;
import com.utils.CollectionUtils;
import com.utils.StringUtils;
import com.melvirix.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class SearchFilterAdapter extends BaseAdapter {

	private AppContext appc;
	private BitmapManager bitmapManager;
	private static final String TYPE_FORUM = "forum";
	private static final String TYPE_NOTICE = "notice";
	private LayoutInflater inflater;
	
	private HttpUtils httpUtils;
	
	/**
	 * The list that every filter rebuilds and every view method reads; getAdapterList returns this
	 * list itself, so callers see and share later refills.
	 */
	private List<ContactItem> contactItems = new ArrayList<ContactItem>();
	
	/**
	 * Read only by the action-based overload; the four-argument overload uses its own parameter of
	 * the same name instead.
	 */
	private List<String> cacheHasMembers;
	
	public SearchFilterAdapter(Context context,AppContext appContext) {
		appc = appContext;
		inflater = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
		bitmapManager = AppContext.getInstance().getBitmapManager();
		httpUtils=(HttpUtils)BeanFactoryProxy.getBean("httpUtils");
	}
	
	public Object getItem(int position) {
		return contactItems.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public int getCount() {
		return contactItems.size();
	}
	
	public void clearData(){
		contactItems.clear();
		notifyDataSetChanged();
	}
	
	
	/**
	 * Source depends on the flags: the family list when isFromFamilitesView is set, otherwise
	 * types 1 and 2 merged when isTNote is false, else type 3. Matches whose uid appears in the
	 * passed list are then dropped.
	 */
	public void setFilterKeywords(String keywords,boolean isTNote,boolean isFromFamilitesView,ArrayList<Long> cacheHasMembers){
		contactItems.clear();
		if(isFromFamilitesView){
			
			List<ContactItem> allFamilitesItems=appc.getContactItemlist();
			for (ContactItem family : allFamilitesItems) {
				boolean boo=isUserFilter(keywords,family);
				if(boo){
					contactItems.add(family);
				}
			}
		}else{
			if(!isTNote){
				List<ContactItem> allTeacherItems=appc.getAllContactItems(1);
				for (ContactItem item : allTeacherItems) {
					boolean boo=isUserFilter(keywords,item);
					if(boo && !contactItems.contains(item)){
						contactItems.add(item);
					}
				}
				
				List<ContactItem> allClassMatesItems=appc.getAllContactItems(2);
				for (ContactItem item : allClassMatesItems) {
					boolean boo=isUserFilter(keywords,item);
					if(boo && !contactItems.contains(item)){
						contactItems.add(item);
					}
				}
				
			}else{
				List<ContactItem> list=appc.getAllContactItems(3);
				for (ContactItem item : list) {
					boolean boo=isUserFilter(keywords,item);
					if(boo){
						contactItems.add(item);
					}
				}
			}
		}
		
		if(null != cacheHasMembers && cacheHasMembers.size()>0){
			int contactSize = contactItems.size();
			// Walks backwards so that removing index i does not shift entries not yet checked;
			// with three items, removing index 2 and then index 0 leaves index 1 in place.
			for (int i = contactSize-1; i > -1; i--) {
				// The uid is boxed to Long so that contains compares it against the Long elements
				// of the passed list.
				if(cacheHasMembers.contains(Long.valueOf(contactItems.get(i).getUid()))){
					contactItems.remove(i);
				}
			}
		}
		
		sortList();
		notifyDataSetChanged();
	}
	
	/**
	 * The sort is skipped when the list is empty; otherwise it is sorted in place, so positions
	 * change after every filter.
	 */
	private void sortList(){
		if(!CollectionUtils.isEmpty(contactItems)){
			PinyinComparator comp = new PinyinComparator();
			Collections.sort(contactItems, comp);	
		}
	}
	
	public void setCacheHasMembers(List<String> mCacheHasMembers){
		this.cacheHasMembers=mCacheHasMembers;
	}
	
	public void setFilterKeywords(String keywords) {
		// Only this overload and the one taking a list lock on the adapter; the other overloads
		// refill the list without locking.
		synchronized (this) {
			contactItems.clear();
			List<ContactItem> list=appc.getContactSearchItemList();
			for (ContactItem item : list) {
				boolean boo=isUserFilter(keywords,item);
				if(boo){
					contactItems.add(item);
				}
			}
			sortList();
			notifyDataSetChanged();
		}
	}
	
	public void setFilterKeywords(String keywords,List<ContactItem> items) {
		synchronized (this) {
			contactItems.clear();
			for (ContactItem item : items) {
				boolean boo=isUserFilter(keywords,item);
				if(boo){
					contactItems.add(item);
				}
			}
			sortList();
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Action 0 filters class notice receivers and sets selection flags, and action 1 filters group
	 * members. Any other value leaves the list empty but still notifies.
	 */
	public void setFilterKeywords(String keywords,int action) {
		contactItems.clear();
		switch (action) {
			case 0:
				List<ContactItem> list=appc.getClassNoticeReceiverList();
				for (ContactItem item : list) {
					boolean boo=isUserFilter(keywords,item);
					if(boo ){
						contactItems.add(item);
					}
				}
				
				// The flags are written onto the shared ContactItem objects, so other holders of
				// those items see them. When the stored ID list is null or empty, the flags keep
				// their old values.
				if(null != cacheHasMembers && cacheHasMembers.size()>0){
					int contactSize = contactItems.size();
					for (int i = contactSize-1; i > -1; i--) {
						if(cacheHasMembers.contains(contactItems.get(i).getId())){
							contactItems.get(i).setSelected(true);
						}else{
							contactItems.get(i).setSelected(false);
						}
					}
				}
				break;
			case 1://群聊
				List<ContactItem> li = appc.getGroupMembers();
				for (ContactItem item : li) {
					boolean boo=isUserFilter(keywords, item);
					if(boo){
						contactItems.add(item);
					}
				}
				break;
			default:
				break;
		}
		sortList();
		notifyDataSetChanged();
	}
	
	public List<ContactItem> getAdapterList(){
		return contactItems;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Rows are recycled: a new row is inflated only when none is offered, and its views are
		// cached in the tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_address_book_group, null);
			holder.ivPhoto=(ImageView) convertView.findViewById(R.id.item_address_book_group_item_photo);
			holder.tvMemberCount=(TextView) convertView.findViewById(R.id.item_address_book_group_item_count);
			holder.tvName=(TextView) convertView.findViewById(R.id.item_address_book_group_item_name);
			holder.tvTitle=(TextView) convertView.findViewById(R.id.item_address_book_group_title);
			holder.tvMsg=(TextView) convertView.findViewById(R.id.item_address_book_group_item_msg);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The title and count views of the shared layout are always hidden in search results.
		holder.tvTitle.setVisibility(View.GONE);
		ContactItem contactItem=contactItems.get(position);
		FoxBitmap photo=contactItem.getPhoto();
		String itemType=contactItem.getStatus();
		// A forum with field id "3" loads a group avatar by forum id, and any other forum gets a
		// fixed icon. A notice gets the notice icon. Any other or null status clears the image
		// first, so a recycled row never keeps the previous contact's picture, and then loads the
		// person's avatar when a photo exists.
		if(itemType != null){
			if(TYPE_FORUM.equals(itemType)){
				if("3".equals(contactItem.getFieldId())){
					bitmapManager.displayForumAvatarImage(Constants.buildGroupAvatarUrl(httpUtils.getHost(),contactItem.getForumId()),holder.ivPhoto);
				}else{
					bitmapManager.loadBitmapFromDrawable(R.drawable.interaction_group,holder.ivPhoto);
				}
				
			}else if(TYPE_NOTICE.equals(itemType)){
				holder.ivPhoto.setImageResource(R.drawable.forum_class_notice_icon);
			}else{
				holder.ivPhoto.setImageDrawable(null);
				if(null != photo){
					bitmapManager.displayAvatarImage(Constants.buildAvatarUrl(httpUtils.getHost(),photo.getId()),holder.ivPhoto);
				}
			}
		}else{
			holder.ivPhoto.setImageDrawable(null);
			if(photo!=null){
				bitmapManager.displayAvatarImage(Constants.buildAvatarUrl(httpUtils.getHost(),photo.getId()), holder.ivPhoto);
			}	
		}
		
		holder.tvMemberCount.setVisibility(View.GONE);
		// A non-empty group name is shown through the "from" format string; otherwise the line is
		// hidden.
		if(TextUtils.isEmpty(contactItem.getGroupName())){
			holder.tvMsg.setVisibility(View.GONE);
		}else{
			holder.tvMsg.setVisibility(View.VISIBLE);
			holder.tvMsg.setText(AppContext.getInstance().getString(R.string.format_from, contactItem.getGroupName()));
		}
		holder.tvName.setText(contactItem.getName());
		return convertView;
	}
	
	class ViewHolder{
		public ImageView ivPhoto;
		public TextView tvName;
		public TextView tvTitle;
		public TextView tvMemberCount;
		public TextView tvMsg;
	}

	/**
	 * An item matches only when all four name fields are non-null, the keyword is contained in at
	 * least one of them after both sides are lowercased, and the item is not already in
	 * contactItems, so each item appears at most once. For example, "ZS" becomes "zs" and matches
	 * a first-letter pinyin of "zs". Blank keywords are used without lowercasing.
	 */
	private boolean isUserFilter(String keywords,ContactItem contactItem){
		boolean boo=false;
		if(contactItem.getNameFirstPinYin() != null && contactItem.getName() != null && contactItem.getNameQuanPin() != null && contactItem.getNamePinyin() !=null 
				&& 
		(contactItem.getNameFirstPinYin().toLowerCase(Locale.ENGLISH).contains(StringUtils.isNotBlank(keywords)?keywords.toLowerCase(Locale.ENGLISH):keywords)
				||contactItem.getName().toLowerCase(Locale.ENGLISH).contains(StringUtils.isNotBlank(keywords)?keywords.toLowerCase(Locale.ENGLISH):keywords)
				||contactItem.getNameQuanPin().toLowerCase(Locale.ENGLISH).contains(StringUtils.isNotBlank(keywords)?keywords.toLowerCase(Locale.ENGLISH):keywords)
				||contactItem.getNamePinyin().toLowerCase(Locale.ENGLISH).contains(StringUtils.isNotBlank(keywords)?keywords.toLowerCase(Locale.ENGLISH):keywords))
				&& !contactItems.contains(contactItem)
		){
			boo=true;
		}
		return boo;
	}
	
	/* 返回语音或图片消息的描述文字 */
	public String getViewConversationContent(Attachment.Type attType) {
		// Only VIDEO and PNG map to text; any other type, including null, returns an empty string.
		String descript = "";
		if (attType == Attachment.Type.VIDEO) { // 语音
			descript = appc.getResources().getString(R.string.view_conversation_content_voice);
		} else if (attType == Attachment.Type.PNG) {
			descript = appc.getResources().getString(R.string.view_conversation_content_picture);
		}
		return descript;
	}
}
