/*
 * A plain serializable bean describing one gallery picture. Gallery helpers read its sources in
 * their own order of preference, and the flags decide caching and whether the original is loaded.
 */
package cn.com.belterix.clover.common.gallery;

import java.io.Serializable;

/**
 * One picture of the gallery: where to load it from (thumbnail, display and original URLs, or a
 * local file), its size when known, the texts shown with it, and how it is shown.
 */
public class GalleryParam implements Serializable {

	/**
	 * Changing this value makes previously serialized instances fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The smallest picture; TestGalleryHelper uses it only when neither a file path nor a display
	 * URL is set.
	 */
	private String thumbUrl;

	/**
	 * The display-size picture URL; TestGalleryHelper uses it when no file path is set.
	 */
	private String url;

	private String orgiUrl;

	private String filePath;

	private String title;

	private String subTitle;

	private String description;

	/** Target size in pixels; 0 means unknown. */
	private int width;

	/**
	 * Like width, 0 when the size is unknown.
	 */
	private int height;

	/** Whether the loaded picture may be kept in the memory and disk caches. */
	private boolean cacheAble = true;

	/** Whether the original picture is to be shown instead of the display one. */
	private boolean showOrign;

	private boolean transparent;

	public String getThumbUrl() {
		return thumbUrl;
	}

	public void setThumbUrl(String thumbUrl) {
		this.thumbUrl = thumbUrl;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getOrgiUrl() {
		return orgiUrl;
	}

	public void setOrgiUrl(String orgiUrl) {
		this.orgiUrl = orgiUrl;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSubTitle() {
		return subTitle;
	}

	public void setSubTitle(String subTitle) {
		this.subTitle = subTitle;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public boolean isCacheAble() {
		return cacheAble;
	}

	public void setCacheAble(boolean cacheAble) {
		this.cacheAble = cacheAble;
	}

	public boolean isShowOrign() {
		return showOrign;
	}

	public void setShowOrign(boolean showOrign) {
		this.showOrign = showOrign;
	}

	public void setTransparent(boolean transparent) {
		this.transparent = transparent;
	}
}
