/*
 * Holds the fields of one attachment and has no behaviour beyond getters and setters, so every
 * field keeps its Java default (null, 0 or 0.0) until a setter is called.
 */
package cn.com.belterix.tweet.entity;

import java.io.Serializable;

/**
 * A file or link attached to a tweet.
 */
public class Attachment implements Serializable {

    /**
     * A fixed value keeps serialized instances readable after compatible changes to the class;
     * changing it makes earlier serialized copies fail to deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Kind of attachment; VIDEO also stands for a voice clip and PNG for a picture.
     */
    public enum Type {
        DOC, PPT, XLS, TXT, ZIP, VIDEO, PNG
    }

    /**
     * All identifiers are kept as text, so no numeric parsing or range check happens here.
     */
    private String id;
    private String name;
    private String text;
    private String resModuleId;
    private String suffix;
    private String url;
    /**
     * A float with no unit fixed by this class, so the caller decides what the number means.
     */
    private float size;
    private long duration;
    private int clicks;
    /**
     * Null until setType is called; nothing here derives it from suffix or url, so the two can
     * disagree.
     */
    private Type type;

    /**
     * Kept public and empty so code can create an instance and fill it field by field through the
     * setters.
     */
    public Attachment() {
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

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getResModuleId() {
        return resModuleId;
    }

    public void setResModuleId(String resModuleId) {
        this.resModuleId = resModuleId;
    }

    public String getSuffix() {
        return suffix;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public float getSize() {
        return size;
    }

    public void setSize(float size) {
        this.size = size;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public int getClicks() {
        return clicks;
    }

    public void setClicks(int clicks) {
        this.clicks = clicks;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }
}
