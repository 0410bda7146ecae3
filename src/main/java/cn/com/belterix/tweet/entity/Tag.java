/*
 * Holds one tag's identifier, labels and level as text, with plain getters and setters and no
 * behaviour of its own.
 */
package cn.com.belterix.tweet.entity;

import java.io.Serializable;

/**
 * A tag a post can be addressed or filed under (class, subject, course, grade).
 */
public class Tag implements Serializable {

    /**
     * Fixed so serialized tags stay readable after compatible changes to the class.
     */
    private static final long serialVersionUID = 1L;

    private String id;
    private String title;
    private String name;
    /**
     * Kept as a String, so levels compare as text (for example "10" sorts before "9"), not as
     * numbers.
     */
    private String level;

    /**
     * Empty public constructor, so a tag can be built blank and filled through the setters.
     */
    public Tag() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }
}
