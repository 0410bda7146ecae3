/*
 * Holds one attachment record as sent by the server and turns it into the app's Attachment models.
 * The kind of file is judged two ways. isImage, isAudio, isVideo, isOfficeFile and isLink compare
 * the raw type field, while the document, archive and video checks compare getSuffix, which
 * prefers resSuffix over type and strips dots. getText builds and caches a display name the same
 * way, and toAttachment uses both to fill an Attachment.
 */
package cn.com.belterix.clover.manager.dto;

import cn.com.belterix.tweet.entity.Attachment;

import com.utils.StringUtils;

public class AttachmentDTO
{
    /**
     * Values are matched case-insensitively. AUDIO through OFFICE and LINK are compared with type,
     * and the extension constants with getSuffix.
     */
    public final static String AUDIO = "audio";
    public final static String IMAGE = "image";
    public final static String VIDEO = "video";
    public final static String OFFICE = "office";
    public final static String DOC = "doc";
    public final static String DOCX = "docx";
    public final static String PPT = "ppt";
    public final static String PPTX = "pptx";
    public final static String XLS = "xls";
    public final static String XLSX = "xlsx";
    public final static String RAR = "rar";
    public final static String ZIP = "zip";
    public final static String TXT = "txt";
    public final static String LINK = "link";
    public final static String M_7Z = "7z";

    // 资源路径类型
    private String resPath;
    private String resName;
    private String resSuffix;
    private String thumbSuffix;

    private String id;
    private String resModuleId;
    private String name;
    private String type;
    private float size;
    private long duration;
    private int clicks;
    private String url;
    private String text;
    
    // 作者
    private String authorName;

    private String uid;//单图id
    
    private WeiKeDTO micro; //微课
    
    //点赞
    private int loved;
    private long lovedCount;

	public String getAuthorName() {
		return authorName;
	}
	public void setAuthorName(String authorName) {
		this.authorName = authorName;
	}
	public String getResPath() {
        return resPath;
    }

    public void setResPath(String resPath) {
        this.resPath = resPath;
    }

    public String getResName() {
        return resName;
    }

    public void setResName(String resName) {
        this.resName = resName;
    }

    public String getResSuffix() {
        return resSuffix;
    }

    public void setResSuffix(String resSuffix) {
        this.resSuffix = resSuffix;
    }

    public String getThumbSuffix() {
        return thumbSuffix;
    }

    public void setThumbSuffix(String thumbSuffix) {
        this.thumbSuffix = thumbSuffix;
    }

    public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getResModuleId() {
		return resModuleId;
	}

	public void setResModuleId(String resModuleId) {
		this.resModuleId = resModuleId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public float getSize() {
		return size;
	}

	/**
	 * Takes a boxed Float and unboxes it into the primitive field, so passing null throws
	 * NullPointerException. setClicks behaves the same.
	 */
	public void setSize(Float size) {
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

	public void setClicks(Integer clicks) {
		this.clicks = clicks;
	}

	/**
	 * Builds name plus extension once and caches it in text, so later changes to name or suffix
	 * are not reflected. With name "notes", an empty resSuffix and type "doc", the result is
	 * "notes.doc". A suffix that already holds a dot, such as ".pdf", is appended as is.
	 */
	public String getText() {
		if (StringUtils.isEmpty(text)) {
			String fileType;
			if (StringUtils.isEmpty(resSuffix)) {
				fileType = this.type;
			} else {
				fileType = this.resSuffix;
			}
			if (!StringUtils.isEmpty(fileType) && !fileType.contains(".")) {
				fileType = "." + fileType;
			}
			text = this.name + fileType;
		}
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

    /**
     * Type comparisons are case-insensitive, so "Image" and "IMAGE" both count, and a null type
     * gives false.
     */
    public boolean isImage() {
        return IMAGE.equalsIgnoreCase(this.type);
    }

    public boolean isAudio() {
        return AUDIO.equalsIgnoreCase(this.type);
    }

    public boolean isVideo() {
        return VIDEO.equalsIgnoreCase(this.type);
    }

    public boolean isOfficeFile() {
        return OFFICE.equalsIgnoreCase(this.type);
    }

	public boolean isDoc() {
		// Each check calls getSuffix again, so it reflects the current resSuffix and type rather
		// than a stored value.
		return DOC.equalsIgnoreCase(this.getSuffix()) || DOCX.equalsIgnoreCase(this.getSuffix());
	}

	public boolean isPPT() {
		return PPT.equalsIgnoreCase(this.getSuffix()) || PPTX.equalsIgnoreCase(this.getSuffix());
	}

	public boolean isXls() {
		return XLS.equalsIgnoreCase(this.getSuffix()) || XLSX.equalsIgnoreCase(this.getSuffix());
	}

	public boolean isTxt() {
		return TXT.equalsIgnoreCase(this.getSuffix());
	}

    public boolean isLink() {
        return LINK.equalsIgnoreCase(this.type);
    }

    /**
     * Matches the suffix against a fixed list of media extensions, independent of the type field
     * that isVideo checks.
     */
    public boolean isBelongVideo() {
        String suffix = this.getSuffix();
        if ("mp4".equalsIgnoreCase(suffix) ||
                "wav".equalsIgnoreCase(suffix) ||
                "avi".equalsIgnoreCase(suffix) ||
                "mov".equalsIgnoreCase(suffix) ||
                "wmv".equalsIgnoreCase(suffix) ||
                "rmvb".equalsIgnoreCase(suffix) ||
                "rm".equalsIgnoreCase(suffix) ||
                "3gp".equalsIgnoreCase(suffix)) {
            return true;
        }
        return false;
    }

	public boolean isZip() {
		return ZIP.equalsIgnoreCase(this.getSuffix()) || RAR.equalsIgnoreCase(this.getSuffix()) || M_7Z.equalsIgnoreCase(this.getSuffix());
	}

	/**
	 * Prefers resSuffix and falls back to type, then removes every dot: ".docx" gives "docx" and
	 * "tar.gz" gives "targz". Empty or null input is returned unchanged.
	 */
	public String getSuffix() {
		String fileType;
		if (StringUtils.isEmpty(getResSuffix())) {
			fileType = getType();
		} else
			fileType = getResSuffix();

		if (!StringUtils.isEmpty(fileType) && fileType.contains(".")) {
			fileType = fileType.replaceAll("\\.", "");
		}
		return fileType;
	}
	
	/**
	 * Copies the plain fields, then picks a type by checking document, presentation, spreadsheet,
	 * text and archive suffixes in that order. Any other suffix, including images and audio,
	 * leaves the Attachment type unset. The text copied is the cached getText value, which this
	 * call may compute and store.
	 */
	public Attachment toAttachment()
	{
	    Attachment attachment = new Attachment();
	    attachment.setClicks(getClicks());
	    attachment.setDuration(getDuration());
	    attachment.setId(getId());
	    attachment.setName(getName());
	    attachment.setResModuleId(getResModuleId());
	    attachment.setSize(getSize());
	    attachment.setText(getText());
	    attachment.setSuffix(getSuffix());
	    if(isDoc()){
	        attachment.setType(Attachment.Type.DOC);
	    }
	    else if(isPPT()){
            attachment.setType(Attachment.Type.PPT);
        }
        else if(isXls()){
            attachment.setType(Attachment.Type.XLS);
        }
        else if(isTxt()){
            attachment.setType(Attachment.Type.TXT);
        }
        else if(isZip()){
            attachment.setType(Attachment.Type.ZIP);
        }
	    attachment.setUrl(getUrl());
	    return attachment;
	}

	/**
	 * Builds a link attachment whose suffix is the raw type and whose URL joins resPath and
	 * resName with no separator, so any slash must already end resPath.
	 */
	public Attachment toWeikLink()
	{
		Attachment attachment = new Attachment();
		attachment.setSuffix(this.type);
		attachment.setUrl(new StringBuilder(String.valueOf(this.resPath)).append(this.resName).toString());
		return attachment;
	}

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public WeiKeDTO getMicro() {
        return micro;
    }

    public void setMicro(WeiKeDTO micro) {
        this.micro = micro;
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

}
