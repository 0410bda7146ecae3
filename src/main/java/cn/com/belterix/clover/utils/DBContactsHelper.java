/*
 * Saves and loads the logged-in host's contact tree in a local table of User rows. Group headers
 * are stored as User rows flagged as group titles. saveAll flattens each ContactGroup tree
 * depth-first through unWrap. findAll reads the host's rows back, and wrap rebuilds groups using
 * the preset top-level groups for the host's user type. The uid column holds the host's id and
 * userId holds the contact's id. Database errors are either ignored or only printed, so callers
 * get no failure signal.
 */
package cn.com.belterix.clover.utils;

import android.content.res.Resources;
import android.util.SparseArray;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.model.ContactGroup;
import cn.com.belterix.clover.model.ContactItem;
import cn.com.belterix.clover.model.User;

import com.lidroid.xutils.db.DbException;
import com.lidroid.xutils.db.DbManager;
import com.lidroid.xutils.db.DbUtils;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.utils.CollectionUtils;
import com.melvirix.R;

import java.util.ArrayList;
import java.util.List;

public class DBContactsHelper {
	
	private static DBContactsHelper instance = null;
	
	private DBContactsHelper(){
	}
	
	/**
	 * Created lazily on the first call.
	 */
	public static DBContactsHelper getInstance() {
		if (instance == null) {
			instance = new DBContactsHelper();
		}
		return instance;
	}

	/**
	 * Needs a logged-in host, because its id is stamped as uid on every row. If saveAll fails, the
	 * DbException is dropped silently.
	 */
	public void saveAll(List<ContactGroup> groupList) {
		AppContext context = AppContext.getInstance();
		DbUtils cloverDbUtils = DbManager.getCloverDbUtils(context);
		String uid = context.getHost().getId();
		List<User> sources = new ArrayList<User>();
		for(ContactGroup group : groupList) {
			// unWrap uses only its arguments, so the fresh helper's preset groups play no part in
			// saving.
			new ContactGroupHelper().unWrap(sources, uid, group, null);
		}
		try {
			cloverDbUtils.saveAll(sources);
		} catch (DbException e) {}
	}
	
	public List<ContactGroup> findAll(){
		List<ContactGroup> list = null;
		AppContext context = AppContext.getInstance();
		DbUtils cloverDbUtils = DbManager.getCloverDbUtils(context);
		String uid = context.getHost().getId();
		// Only rows whose isNewF is null are read back, so rows with that column set stay out of
		// the tree.
		WhereBuilder where = WhereBuilder.b("uid", "=", uid);
		where.and("isNewF", "is", null);
		List<User> userList = null;
		try {
			userList = cloverDbUtils.findAll(User.class, where);
		} catch (DbException e) {}
		// When nothing is found, or the query failed, null is returned rather than an empty list.
		if(!CollectionUtils.isEmpty(userList)) {
			ContactGroupHelper helper = new ContactGroupHelper();
			list = helper.wrap(userList);
		}
		return list;
	}
	
	/**
	 * Inserts only when no row at all has this userId, whatever its uid, so a contact already
	 * stored is not saved a second time.
	 */
	public void save(DbUtils cloverDbUtils, User user) {
		try {
			WhereBuilder whereBuilder = WhereBuilder.b("userId", "=", user.getUserId());
			long count = cloverDbUtils.count(User.class, whereBuilder);
			if(count==0) {
				cloverDbUtils.save(user);
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
	
	public boolean isExist(DbUtils cloverDbUtils, String uid, String userId) {
		// Starts as true, so a DbException makes this method report that the row exists.
		boolean isExist = true;
		try {
			WhereBuilder whereBuilder = WhereBuilder.b("userId", "=", userId);
			whereBuilder.and("uid", "=", uid);
			User user = cloverDbUtils.findFirst(User.class, whereBuilder);
			if(user==null) {
				isExist = false;
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
		return isExist;
	}
	
	/**
	 * Looks for any row whose uid column equals the given value. As with isExist, a failed query
	 * answers true.
	 */
	public boolean isContactsExist(DbUtils cloverDbUtils, String userId) {
		boolean isExist = true;
		try {
			WhereBuilder whereBuilder = WhereBuilder.b("uid", "=", userId);
			User user = cloverDbUtils.findFirst(User.class, whereBuilder);
			if(user==null) {
				isExist = false;
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
		return isExist;
	}
				
	public void delete(String uid) {
		try {
			// The friends group is matched by its localized name, the same string
			// ContactGroupHelper uses for group 5. Only that contact's rows in the friends group
			// are removed.
			String friend = AppContext.getInstance().getResources().getString(R.string.friends_friends);
			WhereBuilder w = WhereBuilder.b("userId", "=", uid).and("gname", "=", friend);
			DbManager.getCloverDbUtils(AppContext.getInstance()).delete(User.class, w);
		} catch (DbException e) { 
			e.printStackTrace();
		}
	}
	
	public void delete(DbUtils cloverDbUtils, String uid) {
		try {
			String friend = AppContext.getInstance().getResources().getString(R.string.friends_friends);
			WhereBuilder w = WhereBuilder.b("userId", "=", uid).and("gname", "=", friend);
			cloverDbUtils.delete(User.class, w);
		} catch (DbException e) { 
			e.printStackTrace();
		}
	}
	
	/**
	 * Removes every row stored under the current host, group title rows included.
	 */
	public void deleteAll() {
		AppContext context = AppContext.getInstance();
		DbUtils cloverDbUtils = DbManager.getCloverDbUtils(context);
		String uid = context.getHost().getId();
		try {
			WhereBuilder w = WhereBuilder.b("uid", "=", uid);
			cloverDbUtils.delete(User.class, w);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Maps group ids to groups in nodes. list keeps the preset top-level groups in display order,
	 * and wrap returns that list.
	 */
	private class ContactGroupHelper {
		
		private SparseArray<ContactGroup> nodes = new SparseArray<ContactGroup>();
		private List<ContactGroup> list = new ArrayList<ContactGroup>();
		
		public ContactGroupHelper() {
			ContactItem host = AppContext.getInstance().getHost();
			Resources r = AppContext.getInstance().getResources();
			// The host's type decides the preset groups and their ids. Types 4 and 7 share one
			// set, 6 and 5 each have their own, and any other type leaves both nodes and list
			// empty.
			switch (host.getType()) {
				case 4:		//普通老师
				case 7:  {	//学校管理
					ContactGroup c1 = new ContactGroup(r.getString(R.string.friends_friends), 5L);
					ContactGroup c2 = new ContactGroup(r.getString(R.string.friends_colleagoe), 6L);
					ContactGroup c3 = new ContactGroup(r.getString(R.string.view_note_publish_teacher_visual_for_my_student), 4L);
					ContactGroup c4 = new ContactGroup(r.getString(R.string.friends_stuparents), 3L);
					list.add(c1);
					list.add(c2);
					list.add(c3);
					list.add(c4);
					nodes.put(5, c1);
					nodes.put(6, c2);
					nodes.put(4, c3);
					nodes.put(3, c4);
				} break;
				case 6:{	//学生
					ContactGroup c1 = new ContactGroup(r.getString(R.string.friends_friends), 5L);
					ContactGroup c2 = new ContactGroup(r.getString(R.string.friends_myteacher), 2L);
					ContactGroup c3 = new ContactGroup(r.getString(R.string.friends_myparent), 3L);
					ContactGroup c4 = new ContactGroup(r.getString(R.string.friends_mystudent), 4L);
					list.add(c1);
					list.add(c2);
					list.add(c3);
					list.add(c4);
					nodes.put(5, c1);
					nodes.put(2, c2);
					nodes.put(3, c3);
					nodes.put(4, c4);
				} break;
				case 5:{	//家长
					ContactGroup c1 = new ContactGroup(r.getString(R.string.friends_classteacher), 2L);
					ContactGroup c2 = new ContactGroup(r.getString(R.string.friends_mychild), 4L);
					ContactGroup c3 = new ContactGroup(r.getString(R.string.friends_stuparents), 3L);
					list.add(c1);
					list.add(c2);
					list.add(c3);
					nodes.put(2, c1);
					nodes.put(4, c2);
					nodes.put(3, c3);
				} break;
			}
		}
		
		/**
		 * Writes the node as a title row, then its members, then recurses into each child. A group
		 * 5 holding two users and child group 9 gives: title 5, user, user, title 9 with parent 5,
		 * then group 9's rows. Member User objects are changed in place: uid and groupId are
		 * overwritten.
		 */
		public void unWrap(List<User> sources, String uid, ContactGroup node, ContactGroup parent) {
			User user = new User();
			user.setUid(uid);
			user.setGname(node.getName());
			if(parent!=null) {
				user.setPgname(parent.getName());
				user.setParentId(parent.getId());
			}
			user.setGroupId(node.getId());
			user.setGroupTitle(true);
			sources.add(user);
			if(!CollectionUtils.isEmpty(node.getList())) {
				for(User item : node.getList()) {
					item.setUid(uid);
					item.setGroupId(node.getId());
					sources.add(item);
				}
			}
			if(!node.isLeaf()) {
				for(ContactGroup child : node.getChilds()) {
					unWrap(sources, uid, child, node);
				}
			}
		}
	
		public List<ContactGroup> wrap(List<User> users) {
			for(User user : users) {
				// Ids 1 to 6 belong to the preset groups. Rows outside that range are custom
				// subgroups that have to be built here.
				if(user.getGroupId()< 1 || user.getGroupId()> 6) {
					// A title row joins its group to its parent, creating either one if it has not
					// been seen yet. A preset parent id attaches the subgroup under a top-level
					// group.
					if(user.isGroupTitle()) {
						ContactGroup child = nodes.get((int) user.getGroupId());
						ContactGroup parent = nodes.get((int) user.getParentId());
						if(child==null) {
							child = new ContactGroup(user.getGname(),user.getGroupId());
							nodes.put((int) user.getGroupId(), child);
						}
						if(parent==null) {
							parent = new ContactGroup(user.getPgname(),user.getParentId());
							nodes.put((int) user.getParentId(), parent);
						}
						parent.addChild(child);
					} else {
						// A member row seen before its group's title row creates the group from
						// the member's own gname. The later title row then finds that group in
						// nodes.
						ContactGroup parent = nodes.get((int) user.getGroupId());
						if(parent==null) {
							parent = new ContactGroup(user.getGname(),user.getGroupId());
							nodes.put((int) user.getGroupId(), parent);
						}
						List<User> contactItemList = parent.getList();
						if(contactItemList==null) {
							contactItemList = new ArrayList<User>();
						}
						contactItemList.add(user);
						parent.setList(contactItemList);
					}
				} else {
					// Preset groups already exist from the constructor, so their title rows are
					// skipped and only members are appended.
					if(!user.isGroupTitle()) {
						ContactGroup group = nodes.get((int) user.getGroupId());
						List<User> items = group.getList();
						if(items==null) {
							items = new ArrayList<User>();
							group.setList(items);
						}
						items.add(user);
					}
				}
			}
			// Only the preset top-level groups are returned. Custom groups appear only where they
			// were attached as children of one of them.
			return list;
		}
	}
}
