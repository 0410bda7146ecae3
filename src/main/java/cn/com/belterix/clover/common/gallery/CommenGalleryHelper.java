/*
 * Shows a gallery image, such as a tweet image, that may have a higher-resolution original. On a
 * view's first bind it loads the thumbnail. It then picks either the original URL or the normal
 * URL and loads it with a progress bar. It shows or hides an attached "view original" control
 * depending on whether the original is already in the image loader's memory or disk cache, and
 * hides it once the original finishes loading. attachOrginOperView must run before
 * showGalleryItem, because orginOper is read without a null check on the reference itself.
 */
package cn.com.belterix.clover.common.gallery;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import cn.com.belterix.clover.album.tools.UIhelper;
import cn.com.belterix.clover.widget.RoundProgressBarWidthNumber;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.melvirix.R;

import java.io.File;
import java.lang.ref.WeakReference;

public class CommenGalleryHelper implements GalleryHelper {

    private WeakReference<View> orginOper;
    /**
     * Filled from UIhelper.getNativeBarHeight() and added to the measured view height when the
     * param gives no height.
     */
    int heightDiff = 0;
    /**
     * Built once, on the first call to getDisplayImageOptions, and shared by all later calls.
     */
    private DisplayImageOptions tweetOption;

    public CommenGalleryHelper() {

        heightDiff = UIhelper.getNativeBarHeight();

    }

    @Override
    public void showGalleryItem(View itemView, final GalleryParam param) {

        boolean fristShow;
        final ViewHolder holder;

        if (itemView.getTag() != null) {
            fristShow = false;
            holder = (ViewHolder) itemView.getTag();
        } else {
            fristShow = true;
            holder = new ViewHolder();
            holder.displayImage = (ImageView) itemView.findViewById(R.id.picture_view);
            holder.progressBar = (RoundProgressBarWidthNumber) itemView.findViewById(R.id.loading);
            itemView.setTag(holder);
        }


        // Uses the param's size when it is positive, otherwise the view's own. Example: with no
        // param height, a measured height of 1000 and a heightDiff of 96, the height is 1096; a
        // measured height of 0 stays 0.
        final ImageAware ia = new ImageViewAware(holder.displayImage) {

            @Override
            public int getWidth() {
                return param.getWidth() > 0 ? param.getWidth() : super.getWidth();
            }

            @Override
            public int getHeight() {

                if (param.getHeight() > 0) {
                    return param.getHeight();
                } else {
                    int super_Height = super.getHeight();

                    if (super_Height > 0) {
                        return super_Height + heightDiff;
                    }

                    return super_Height;
                }
            }
        };


        if (fristShow && !TextUtils.isEmpty(param.getThumbUrl())) {
            ImageLoader.getInstance().displayImage(param.getThumbUrl(), ia, getDisplayImageOptions(param));
        }

        String url = null;

        // Checked before the URL is chosen, so a cached original is shown even if the param does
        // not ask for it.
        boolean isExitsts = imageExists(param.getOrgiUrl());

        if(isExitsts){

            if (orginOper.get() != null)
                orginOper.get().setVisibility(View.GONE);

        }else{

            // A null original URL leaves the control as it was; it is neither shown nor hidden.
            if(param.getOrgiUrl() != null){

                if (orginOper.get() != null)
                    orginOper.get().setVisibility(View.VISIBLE);
            }
        }

        // The original wins when it is non-empty and either requested or already cached; otherwise
        // the normal URL is used, and with neither nothing more loads.
        if (!TextUtils.isEmpty(param.getOrgiUrl()) && (param.isShowOrign() || isExitsts)) {

            url = param.getOrgiUrl();

        } else if (!TextUtils.isEmpty(param.getUrl())) {

            url = param.getUrl();

        }


        if (url != null) {

            ImageAware oriniaRefrence = ia;

            // When a thumbnail exists, the main image loads against the view's own size rather
            // than the param-sized aware used for the thumbnail.
            if(!TextUtils.isEmpty(param.getThumbUrl())){
                oriniaRefrence = new ImageViewAware(holder.displayImage);
            }

            ImageLoader.getInstance().displayImage(url, oriniaRefrence, getDisplayImageOptions(param), new SimpleImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    holder.progressBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    holder.progressBar.setVisibility(View.GONE);

                    // Only loading the original hides the control; finishing the normal URL leaves
                    // it visible.
                    if (imageUri.equals(param.getOrgiUrl())) {
                        if (orginOper.get() != null)
                            orginOper.get().setVisibility(View.GONE);
                    }

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    holder.progressBar.setVisibility(View.GONE);
                }
            }, new ImageLoadingProgressListener() {
                @Override
                public void onProgressUpdate(String imageUri, View view, int current, int total) {
                    // Converts bytes to a percentage: 300 of 1200 gives 25.
                    holder.progressBar.setProgress(Math.round(100.0f * current / total));
                }
            });
        }
    }

    /**
     * The isCacheAble value of the first param decides caching for every later image shown through
     * this helper, because tweetOption is never rebuilt.
     */
    private DisplayImageOptions getDisplayImageOptions(GalleryParam param) {


        if(tweetOption == null){

            if(!param.isCacheAble()){
                tweetOption = new DisplayImageOptions.Builder().cacheInMemory(false).cacheOnDisk(false).considerExifParams(true)
                        .bitmapConfig(Bitmap.Config.RGB_565).build();
            }else{
                tweetOption = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
                        .bitmapConfig(Bitmap.Config.RGB_565).build();
            }
        }

        return tweetOption;

    }

    @Override
    public void attachOrginOperView(View orginOperView) {

        orginOper = new WeakReference<View>(orginOperView);

    }

    /**
     * Checks the memory cache first, then the disk cache; a null URL, or no entry in either cache,
     * gives false.
     */
    private boolean imageExists(String orginUrl) {

        boolean flag = false;

        if (orginUrl != null) {

            if (!MemoryCacheUtils.findCachedBitmapsForImageUri(orginUrl, ImageLoader.getInstance().getMemoryCache()).isEmpty()) {

                flag = true;

            } else {
                File cacheFile = ImageLoader.getInstance().getDiskCache().get(orginUrl);
                if (cacheFile != null && cacheFile.exists()) {
                    flag = true;
                }
            }

        }

        return flag;


    }

    static class ViewHolder {
        ImageView displayImage;
        RoundProgressBarWidthNumber progressBar;
    }
}
