/*
 * Read-only pair of class id and name, filled from the reply by field since it has no setters.
 */
package cn.com.belterix.clover.manager.dto;

/**
 * A class a homework is shared to.
 */
public class HomeWorkShareClass {

    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
