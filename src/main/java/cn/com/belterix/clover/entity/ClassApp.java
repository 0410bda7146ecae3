/*
 * Tile state that can change: id, name, url, resId, status and progress have setters, so a tile
 * can be updated while its package downloads. icon can only be read.
 */
package cn.com.belterix.clover.entity;

/**
 * One application tile of the H5 apps page: a built-in app (drawable resId) or one from the
 * server (icon URL), with the download state of its package.
 */
public class ClassApp {

    private String id;
    private String name;
    private String url;
    private String icon;
    /**
     * Stays 0 when unset, which is never a real resource id, so a tile from the server keeps 0
     * here and uses icon instead.
     */
    private int resId;
    /** 0 none, 1 downloading, 2 downloaded */
    private int status;
    /**
     * There is no range check; the value is kept exactly as given to the setter.
     */
    private int progress;

    public ClassApp() {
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

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getIcon() {
        return icon;
    }

    public int getResId() {
        return resId;
    }

    public void setResId(int resId) {
        this.resId = resId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }
}
