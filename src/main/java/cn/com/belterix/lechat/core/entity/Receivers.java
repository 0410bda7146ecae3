package cn.com.belterix.lechat.core.entity;

import cn.com.belterix.clover.model.ContactItem;

import java.util.List;

/**
 * Message receivers: class mates and friends. A list is null when the server sent none.
 */
public class Receivers {

    private List<ContactItem> clazz;
    private List<ContactItem> friend;

    public Receivers() {
    }

    public List<ContactItem> getClazz() {
        return clazz;
    }

    public void setClazz(List<ContactItem> clazz) {
        this.clazz = clazz;
    }

    public List<ContactItem> getFriend() {
        return friend;
    }

    public void setFriend(List<ContactItem> friend) {
        this.friend = friend;
    }
}
