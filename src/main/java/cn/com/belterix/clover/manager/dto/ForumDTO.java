/*
 * Carries a group between screens as a Parcelable and turns it into a contact-search row with
 * toUser. writeToParcel and createFromParcel must handle the five fields in the same order and
 * with the same types: long, long, String, String, int. A field added on one side only shifts
 * every later read and corrupts the object.
 */
package cn.com.belterix.clover.manager.dto;

import android.os.Parcel;
import android.os.Parcelable;

import cn.com.belterix.clover.model.User;

/**
 * A group (forum) the user belongs to. groupId is the chat address of the group, "id:fieldId"
 * or the plain id; fieldId 3 marks a forum.
 */
public class ForumDTO implements Parcelable {

    private long id;
    private long fieldId;
    private String groupId;
    private String name;
    /** number of members */
    private int total;

    public ForumDTO() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getFieldId() {
        return fieldId;
    }

    public void setFieldId(long fieldId) {
        this.fieldId = fieldId;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    /**
     * The group as a row of the contact search: a User carrying the forum id (as its user id and
     * forum id), the field id and the name.
     */
    public User toUser() {
        User user = new User();
        // Example: id 12 and fieldId 3 give user id 12, forum id "12" and field id "3". groupId
        // and total are not copied, so the row has no chat address or member count.
        user.setUserId(id);
        user.setName(name);
        user.setForumId(String.valueOf(id));
        user.setFieldId(String.valueOf(fieldId));
        return user;
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written to the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(fieldId);
        dest.writeString(groupId);
        dest.writeString(name);
        dest.writeInt(total);
    }

    /**
     * Android finds this field by reflection when it reads the parcel, so it must stay public,
     * static and named CREATOR.
     */
    public static final Parcelable.Creator<ForumDTO> CREATOR = new Parcelable.Creator<ForumDTO>() {

        @Override
        public ForumDTO createFromParcel(Parcel source) {
            // Fields are set directly, in the same order writeToParcel wrote them.
            ForumDTO forum = new ForumDTO();
            forum.id = source.readLong();
            forum.fieldId = source.readLong();
            forum.groupId = source.readString();
            forum.name = source.readString();
            forum.total = source.readInt();
            return forum;
        }

        @Override
        public ForumDTO[] newArray(int size) {
            return new ForumDTO[size];
        }
    };
}
