/*
 * Parsed homework attachment; toFoxMedia turns it into a media object for downloading, and only
 * resourceName can be changed afterwards, through its setter.
 */
package cn.com.belterix.clover.manager.homeworkdto;

import com.media.FoxMedia;

/**
 * An attachment of a homework as the homework views list it. For a link, suffix carries the
 * address and resourceName the page title.
 */
public class HomeWorkAttachDTO {

    private String id;
    private String resourceId;
    private String resourceName;
    private String suffix;
    /** size in bytes, as a numeric string */
    private String size;
    /** "link", "audio", or another kind of file */
    private String fileType;
    /** path of the transcoded copy (wma voice clips) on the file server */
    private String transPath;

    public String getId() {
        return id;
    }

    public String getSuffix() {
        return suffix;
    }

    /**
     * Returned unparsed: "2048" means 2048 bytes, and a missing size is null.
     */
    public String getSize() {
        return size;
    }

    public String getResourceName() {
        return resourceName;
    }

    public void setResourceName(String resourceName) {
        this.resourceName = resourceName;
    }

    public String getFileType() {
        return fileType;
    }

    public String getTransPath() {
        return transPath;
    }

    /**
     * The attachment as a download: obj is the resource id the download URL is built from (the
     * attachment id when no resource id was sent).
     */
    public FoxMedia toFoxMedia() {
        FoxMedia media = new FoxMedia();
        // The media id is always the attachment id, even when obj takes the resource id.
        media.setId(id);
        // With resourceId null and id "a1", obj is "a1"; with resourceId "r9", obj is "r9"
        // whatever the id.
        media.obj = resourceId != null ? resourceId : id;
        media.setSuffix(suffix);
        return media;
    }
}
