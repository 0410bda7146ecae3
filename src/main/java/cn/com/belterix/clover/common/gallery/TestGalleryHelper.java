/*
 * Picks one source from the param in the order file, display URL, thumbnail. The shared
 * ImageLoader then loads it into the page's picture view.
 */
package cn.com.belterix.clover.common.gallery;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.melvirix.R;

/**
 * Gallery helper of the "test" type: shows the param's local file if it has one, else its display
 * URL, else its thumbnail, with the loader's default options. It has no original-picture control.
 */
public class TestGalleryHelper implements GalleryHelper {

	public TestGalleryHelper() {
	}

	@Override
	public void attachOrginOperView(View orginOperView) {
	}

	@Override
	public void showGalleryItem(View itemView, GalleryParam param) {
		ImageView displayImage = (ImageView) itemView.findViewById(R.id.picture_view);
		String uri = null;
		if (!TextUtils.isEmpty(param.getFilePath())) {
			uri = "file://" + param.getFilePath();
		} else if (!TextUtils.isEmpty(param.getUrl())) {
			uri = param.getUrl();
		} else if (!TextUtils.isEmpty(param.getThumbUrl())) {
			uri = param.getThumbUrl();
		}
		// With no source at all, the picture view is left as it was.
		if (uri != null) {
			ImageLoader.getInstance().displayImage(uri, displayImage);
		}
	}
}
