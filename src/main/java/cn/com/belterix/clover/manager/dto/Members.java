/*
 * Read-only member row of id, name and role, filled from the reply by field. role stays the
 * server's string.
 */
package cn.com.belterix.clover.manager.dto;

/**
 * A member of a group chat. The member list also carries header rows named after the roles
 * (creator, ordinary members), which AppContext leaves out.
 */
public class Members {

    private String id;
    private String name;
    private String role;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getRole() {
        return role;
    }
}
