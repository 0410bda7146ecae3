package cn.com.belterix.clover.common.listener;

/**
 * Bridge object a web page's script calls when an image in the page is tapped.
 */
public interface OnWebViewImageListener {

	/**
	 * @param url the image's address as written in the page (absolute or relative to the page)
	 */
	void onImageClick(String url);
}
