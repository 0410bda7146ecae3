/*
 * Holds the id and display name of one RSS channel, with a no-argument constructor and setters so
 * an instance can be built empty and filled later.
 */
package cn.com.belterix.clover.manager.dto;

/**
 * An RSS channel of the list.
 */
public class RssItem {

    private String id;
    private String name;

    public RssItem() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
