package cn.com.belterix.clover.common.gallery;

import android.view.View;

/**
 * Fills one page of the picture gallery for one kind of picture source (see GalleryType).
 * Implementations need a public no-argument constructor.
 */
public interface GalleryHelper {

	/**
	 * The gallery's "show original" control, for helpers that can load an original picture.
	 */
	void attachOrginOperView(View orginOperView);

	/**
	 * Shows the picture of param in the page view (which holds R.id.picture_view); called again for
	 * the same page when the param changes.
	 */
	void showGalleryItem(View itemView, GalleryParam param);
}
