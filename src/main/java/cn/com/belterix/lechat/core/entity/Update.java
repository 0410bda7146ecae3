package cn.com.belterix.lechat.core.entity;

/**
 * The app update record: the newest version, where to download it, what is new, and whether the
 * update is forced.
 */
public class Update {

    private String version;
    private String url;
    private String info;
    private boolean force;

    public String getVersion() {
        return version;
    }

    public String getUrl() {
        return url;
    }

    public String getInfo() {
        return info;
    }

    public boolean isForce() {
        return force;
    }
}
