/*
 * Read-only id and name of a friend who was just added; User(NewFriend) turns it into a contact
 * row.
 */
package cn.com.belterix.clover.model;

/**
 * A friend who has just been added (friend request accepted).
 */
public class NewFriend {

    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
