/*
 * Subclasses the library's circle displayer only to give it this package's name and a single
 * int-colour constructor that passes the colour straight through.
 */
package cn.com.belterix.clover.common;

/**
 * Shows a loaded bitmap cut to a circle. The drawing is Universal Image Loader's own circle
 * displayer; this name only gives the app's int-colour constructor.
 */
public class CircleBitmapDisplayer extends com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer {

	/**
	 * @param strokeColor colour of the ring drawn round the circle (0 = transparent, no visible ring)
	 */
	public CircleBitmapDisplayer(int strokeColor) {
		super(strokeColor);
	}
}
