/*
 * Serializable bean holding both where a file lives on the server and where its local copy goes.
 * Every property has a plain getter and setter, except downloadState, which is write-only here. No
 * field is derived from another, so callers keep uri, filePath and fileName consistent themselves.
 * With a fixed serialVersionUID, instances can be written whole into extras or cache files. obj
 * must then hold a serializable value too, or writing the object fails.
 */
package com.media;

import java.io.Serializable;

/**
 * A server file (picture, voice, document, APK) and where it is kept locally: it is downloaded
 * from url into filePath + fileName, and uri is the full local path. The res* fields are the
 * server's description of the resource (also read from JSON replies).
 */
public class FoxMedia implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String url;
	private String uri;
	private String fileName;
	private String filePath;
	/** File extension without the dot, e.g. "amr", "apk". */
	public String suffix;
	/** Extra value of the caller, e.g. the resource id a voice is downloaded by. */
	public Object obj;
	/**
	 * Set through setDownloadState but never read by this class.
	 */
	private int downloadState;

	private String name;
	private int size;
	private int duration;
	private String type;
	private String resModuleId;
	private String resName;
	private String resPath;
	private String resSuffix;
	private String thumbSuffix;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/** Full local path of the file. */
	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/** Local directory, ending with "/". */
	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getSuffix() {
		return suffix;
	}

	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}

	public void setDownloadState(int downloadState) {
		this.downloadState = downloadState;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** Size as the server or the picker gives it (in KB for picked pictures). */
	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	/** Length of a voice in seconds. */
	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getResModuleId() {
		return resModuleId;
	}

	public void setResModuleId(String resModuleId) {
		this.resModuleId = resModuleId;
	}

	public String getResName() {
		return resName;
	}

	public void setResName(String resName) {
		this.resName = resName;
	}

	public String getResPath() {
		return resPath;
	}

	public void setResPath(String resPath) {
		this.resPath = resPath;
	}

	/** Extension of the stored resource with its dot, e.g. ".amr". */
	public String getResSuffix() {
		return resSuffix;
	}

	public void setResSuffix(String resSuffix) {
		this.resSuffix = resSuffix;
	}

	/** Extension of the thumbnails with its dot, e.g. ".png". */
	public String getThumbSuffix() {
		return thumbSuffix;
	}

	public void setThumbSuffix(String thumbSuffix) {
		this.thumbSuffix = thumbSuffix;
	}
}
