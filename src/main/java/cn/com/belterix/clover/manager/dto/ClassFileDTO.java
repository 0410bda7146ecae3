/*
 * Holds one transfer job: which file it moves (name, rid, url, suffix, size), who owns it (uid),
 * and how it stands (action, status). Identity is the id alone. equals and hashCode ignore every
 * other field, so a set or list lookup finds a job by id even after its status changes, and two
 * jobs that share an id collapse into one. As a Serializable object the whole job can be written
 * to a stream, but writing one with a non-null micro needs WeiKeDTO to be Serializable too.
 */
package cn.com.belterix.clover.manager.dto;

import java.io.Serializable;

/**
 * A file to download or upload (class file, resource, weike, app package). Jobs are stored as
 * rows of tb_classfiledto (xUtils DbUtils: plain fields are columns, "id" is the key; the micro
 * lesson is not stored). Two items are the same file when their ids are equal.
 */
public class ClassFileDTO implements Serializable {

    /**
     * Kept fixed so that serialized jobs still read after fields are added.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The key of the stored row and the only field that equals and hashCode read. Set it before
     * the job goes into a hash set or map, because changing it afterwards leaves the entry under
     * the old hash, where lookups miss it.
     */
    private String id;
    /** owner of the job (the host user id) */
    private String uid;
    private String name;
    /** resource (module) id of the file on the server */
    private String rid;
    private String resName;
    private String suffix;
    private String url;
    private String savePath;
    private String saveName;
    /** "download" or "upload" */
    private String action;
    private String filePath;
    /** seconds since the epoch, as a numeric string */
    private String dateline;
    private String authorName;
    private long size;
    private int notityStatus;
    /** kind of job: 4 resource, 7 app package, ... */
    private int modelId;
    /** 0 running, 1 finished, 2 error */
    private int status;
    private int loved;
    private long lovedCount;
    /**
     * Not stored in the table, so a job read back from it has micro null.
     */
    private WeiKeDTO micro;

    public ClassFileDTO() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRid(String rid) {
        this.rid = rid;
    }

    public String getResName() {
        return resName;
    }

    public void setResName(String resName) {
        this.resName = resName;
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

    public String getSavePath() {
        return savePath;
    }

    public void setSavePath(String savePath) {
        this.savePath = savePath;
    }

    public String getSaveName() {
        return saveName;
    }

    public void setSaveName(String saveName) {
        this.saveName = saveName;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    /**
     * A numeric string, so parse it before comparing. As strings, "99" sorts after "100".
     */
    public String getDateline() {
        return dateline;
    }

    public void setDateline(String dateline) {
        this.dateline = dateline;
    }

    public String getAuthorName() {
        return authorName;
    }

    public void setAuthorName(String authorName) {
        this.authorName = authorName;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public int getNotityStatus() {
        return notityStatus;
    }

    public void setNotityStatus(int notityStatus) {
        this.notityStatus = notityStatus;
    }

    public int getModelId() {
        return modelId;
    }

    public void setModelId(int modelId) {
        this.modelId = modelId;
    }

    /**
     * A new job reads as running (0) until status is set, because an int field defaults to 0.
     */
    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getLoved() {
        return loved;
    }

    public void setLoved(int loved) {
        this.loved = loved;
    }

    public long getLovedCount() {
        return lovedCount;
    }

    public void setLovedCount(long lovedCount) {
        this.lovedCount = lovedCount;
    }

    public WeiKeDTO getMicro() {
        return micro;
    }

    public void setMicro(WeiKeDTO micro) {
        this.micro = micro;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        ClassFileDTO other = (ClassFileDTO) obj;
        // Two jobs with null ids are equal, and hashCode returns 0 for both, so the two methods
        // agree.
        return id == null ? other.id == null : id.equals(other.id);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }
}
