/*
 * Classifies a homework resource. isImage and isAudio test fileType against fixed words, and
 * toAttachment copies the resource into the tweet Attachment, choosing its type from the suffix.
 */
package cn.com.belterix.clover.manager.dto;

import cn.com.belterix.tweet.entity.Attachment;

import java.util.Locale;

/**
 * A resource of a homework: a picture, a voice clip or a file.
 */
public class HomeworkAttachmentDTO {

    private static final String IMAGE = "image";
    private static final String AUDIO = "audio";

    private String id;
    private String resourceId;
    private String resourceName;
    /** "image", "audio", or another kind of file */
    private String fileType;
    private String suffix;
    private float size;

    public String getId() {
        return id;
    }

    public String getResourceId() {
        return resourceId;
    }

    public boolean isImage() {
        // The comparison ignores case, so "IMAGE" and "Image" both count. A null fileType makes
        // both this test and isAudio false.
        return IMAGE.equalsIgnoreCase(fileType);
    }

    public boolean isAudio() {
        return AUDIO.equalsIgnoreCase(fileType);
    }

    /**
     * The resource as a plain attachment; the type comes from the suffix (doc, ppt, xls, txt,
     * zip) and stays unset for any other.
     */
    public Attachment toAttachment() {
        Attachment attachment = new Attachment();
        attachment.setId(id);
        attachment.setName(resourceName);
        attachment.setText(resourceName);
        attachment.setResModuleId(resourceId);
        attachment.setSize(size);
        // Drops every dot and lower-cases with the English locale, so ".DOCX" becomes "docx"
        // whatever the device language. A null suffix becomes the empty string, which matches no
        // type.
        String ext = suffix == null ? "" : suffix.replace(".", "").toLowerCase(Locale.ENGLISH);
        attachment.setSuffix(ext);
        if ("doc".equals(ext) || "docx".equals(ext)) {
            attachment.setType(Attachment.Type.DOC);
        } else if ("ppt".equals(ext) || "pptx".equals(ext)) {
            attachment.setType(Attachment.Type.PPT);
        } else if ("xls".equals(ext) || "xlsx".equals(ext)) {
            attachment.setType(Attachment.Type.XLS);
        } else if ("txt".equals(ext)) {
            attachment.setType(Attachment.Type.TXT);
        } else if ("zip".equals(ext) || "rar".equals(ext) || "7z".equals(ext)) {
            attachment.setType(Attachment.Type.ZIP);
        }
        return attachment;
    }
}
