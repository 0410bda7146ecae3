/*
 * Stand-in for PhotoView's PhotoViewAttacher (not served by any registry): the app uses only its
 * nested OnViewTapListener, which PhotoView calls on a single tap.
 */
package uk.co.senab.photoview;

import android.view.View;

public class PhotoViewAttacher {

    private PhotoViewAttacher() {
    }

    public interface OnViewTapListener {

        /**
         * @param x where the tap was, in view coordinates
         * @param y where the tap was, in view coordinates
         */
        void onViewTap(View view, float x, float y);
    }
}
