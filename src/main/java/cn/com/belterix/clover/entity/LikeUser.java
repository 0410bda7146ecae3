/*
 * An immutable liker whose three fields are set once in the constructor. equals and hashCode both
 * use only id, so a HashSet or List.contains finds a liker by id even when name or role differ.
 */
package cn.com.belterix.clover.entity;

import java.io.Serializable;

/**
 * A user who liked a tweet. Two likers are the same when their ids are equal.
 */
public class LikeUser implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private String role;

    public LikeUser(String id, String name, String role) {
        this.id = id;
        this.name = name;
        this.role = role;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getRole() {
        return role;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // getClass is used rather than instanceof, so an instance of a subclass never equals a
        // plain LikeUser.
        if (obj == null || getClass() != obj.getClass())
            return false;
        LikeUser other = (LikeUser) obj;
        // Two likers with null ids are equal; name and role are never compared.
        return id == null ? other.id == null : id.equals(other.id);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }
}
