/*
 * Builds a tree of contact groups for selection: each node holds its own users and child groups,
 * and the count and check methods walk the whole subtree recursively. The child list is created
 * lazily, so a node made by either constructor starts as a leaf.
 */
package cn.com.belterix.clover.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of the contact tree: its members (list) and its sub groups (children). Ids 1 to 6 are
 * the fixed top-level groups; deeper groups (per class) have larger ids.
 */
public class ContactGroup {

    private long id;
    private String name;
    private List<User> list;
    private List<ContactGroup> children;

    public ContactGroup(String name, long id) {
        this.name = name;
        this.id = id;
    }

    /**
     * This constructor leaves id at 0, outside the fixed range 1 to 6.
     */
    public ContactGroup(String name, List<User> list) {
        this.name = name;
        this.list = list;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<User> getList() {
        return list;
    }

    public void setList(List<User> list) {
        this.list = list;
    }

    /**
     * Creates the list on the first call so addChild always has somewhere to add; a node read this
     * way still counts as a leaf while the list is empty.
     */
    public List<ContactGroup> getChilds() {
        if (children == null)
            children = new ArrayList<ContactGroup>();
        return children;
    }

    public void addChild(ContactGroup child) {
        getChilds().add(child);
    }

    public boolean isLeaf() {
        return children == null || children.isEmpty();
    }

    /**
     * Members of this group and of all its sub groups.
     */
    public int getCount() {
        // A group with 3 members and two children holding 2 and 4 members counts 9; a null list
        // counts 0.
        int count = list == null ? 0 : list.size();
        if (children != null) {
            for (ContactGroup child : children)
                count += child.getCount();
        }
        return count;
    }

    /**
     * Counts again the checked members of this group and of all its sub groups.
     */
    public int forceRefreshCheckCount() {
        // Computed anew on each call and never stored, so it reflects the current isChecked state
        // of every user.
        int count = 0;
        if (list != null) {
            for (User user : list) {
                if (user.isChecked())
                    count++;
            }
        }
        if (children != null) {
            for (ContactGroup child : children)
                count += child.forceRefreshCheckCount();
        }
        return count;
    }

    /**
     * Checks or unchecks the group with all its members and sub groups; members whose selection
     * is fixed (isHas) keep it.
     */
    public void setChecked(boolean checked) {
        if (list != null) {
            for (User user : list) {
                // A user with isHas set keeps its state: checking a group of 3 that holds one such
                // unchecked user leaves 2 checked.
                if (!user.isHas())
                    user.setChecked(checked);
            }
        }
        if (children != null) {
            for (ContactGroup child : children)
                child.setChecked(checked);
        }
    }
}
