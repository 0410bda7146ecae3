/*
 * Serves both as the database row and as the in-memory entry of the contact tree and picker. The
 * same object therefore carries stored columns (uid, ids, names, group links) and screen state
 * (has, checked). Row identity comes from equals, which the contact screens use to match people
 * across groups. hashCode uses only the user id, so rows that equals matches always hash alike.
 */
package cn.com.belterix.clover.model;

import java.io.Serializable;

/**
 * One row of the flattened contact tree: a group title row (groupTitle true; gname, groupId and
 * the parent's pgname and parentId) or a member of group groupId. Rows are kept in tb_user of
 * the clover database (xUtils DbUtils: plain fields are columns), tagged with the host's uid.
 * There is no "id" key column: the same person may be a member of several groups, and rows are
 * only ever found and deleted by column values. isNewF is set on friends added since the tree
 * was loaded and left null on tree rows. A User made by ForumDTO.toUser stands for a group and
 * carries its forum and field ids.
 */
public class User implements Serializable {

    private static final long serialVersionUID = 1L;

    /** the host user the row belongs to */
    private String uid;
    private long userId;
    private String name;
    /** 4 teacher, 5 parent, 6 student, 7 school admin */
    private int role;
    private String gname;
    private String pgname;
    private long parentId;
    private long groupId;
    private boolean groupTitle;
    private Boolean isNewF;
    /** true when the person is already in the group being edited, so it cannot be unselected */
    private boolean has;
    private boolean checked;
    private String forumId;
    private String fieldId;

    public User() {
    }

    /**
     * A friend who has just been added.
     */
    public User(NewFriend friend) {
        // The friend's string id becomes the numeric userId. groupId, parentId, uid and role stay
        // at their defaults of 0 or null.
        this.userId = parseId(friend.getId());
        this.name = friend.getName();
        // The friend is placed in the app's own friends group by name, not by group id.
        this.gname = ConversionContact.MY_FRIEND;
        // The field is a boxed Boolean so code can tell "set" from "unset". Unboxing a row whose
        // value is null would throw a NullPointerException.
        this.isNewF = Boolean.TRUE;
    }

    private static long parseId(String id) {
        try {
            // A null id or text that is not a whole number gives 0. For example, " 42 " becomes 42
            // after trimming, while "abc" or "" gives 0, so a bad id becomes user 0 instead of
            // throwing.
            return id == null ? 0 : Long.parseLong(id.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getRole() {
        return role;
    }

    public String getGname() {
        return gname;
    }

    public void setGname(String gname) {
        this.gname = gname;
    }

    public String getPgname() {
        return pgname;
    }

    public void setPgname(String pgname) {
        this.pgname = pgname;
    }

    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    public long getGroupId() {
        return groupId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public boolean isGroupTitle() {
        return groupTitle;
    }

    public void setGroupTitle(boolean groupTitle) {
        this.groupTitle = groupTitle;
    }

    public boolean isHas() {
        return has;
    }

    public void setHas(boolean has) {
        this.has = has;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public String getForumId() {
        return forumId;
    }

    public void setForumId(String forumId) {
        this.forumId = forumId;
    }

    public String getFieldId() {
        return fieldId;
    }

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    /**
     * The same person (user id) in the same kind of row (title or member) is the same row; title
     * rows also need the same group, member rows match in any group, so a contact is found among a
     * group's members (ContactsFragment).
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        User other = (User) obj;
        // Example: member rows for user 7 in groups 1 and 2 (with the same forumId) are equal, but
        // title rows for user 7 in groups 1 and 2 are not. Any forumId difference, including null
        // against non-null, makes two rows unequal.
        return userId == other.userId && groupTitle == other.groupTitle
                && (groupTitle ? groupId == other.groupId : true)
                && (forumId == null ? other.forumId == null : forumId.equals(other.forumId));
    }

    @Override
    public int hashCode() {
        // Folds the long's high and low halves together, the same mix as Long.hashCode. Fields
        // other than userId are left out, so rows that equals matches always hash alike.
        return (int) (userId ^ (userId >>> 32));
    }
}
