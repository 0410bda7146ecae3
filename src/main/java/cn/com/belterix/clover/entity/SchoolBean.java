/*
 * An id and display name pair with getters only, filled through reflection or left null.
 */
package cn.com.belterix.clover.entity;

/**
 * One hit of the school search.
 */
public class SchoolBean {

    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
