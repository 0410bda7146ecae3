/*
 * Shows one chat image in a gallery page. If the image file already exists at the local path, it
 * is shown from that file. Otherwise a fresh view first gets the thumbnail, decoded at the size
 * given in the param, and then the full URL is loaded while a round progress bar shows the
 * download percentage. Views are recycled through a ViewHolder kept in the view tag, and the
 * original-image button is not used.
 */
package cn.com.belterix.clover.common.gallery;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import cn.com.belterix.clover.widget.RoundProgressBarWidthNumber;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.tools.FileUtils;
import com.melvirix.R;

public class ChatGalleryHelp implements GalleryHelper {

    private DisplayImageOptions chatOptions;


    public ChatGalleryHelp() {

        // Caches in memory and on disk, applies EXIF rotation, and decodes as RGB_565, which uses
        // two bytes per pixel instead of four.
        chatOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

    }

    /**
     * Intentionally empty: chat images have no original-image control to show or hide.
     */
    @Override
    public void attachOrginOperView(View orginOperView) {

    }

    @Override
    public void showGalleryItem(View itemView, final GalleryParam param) {


        final boolean fristShow;

        final CommenGalleryHelper.ViewHolder holder;

        // A tag means this view was bound before and already holds a ViewHolder, so the view
        // lookups are skipped.
        if (itemView.getTag() != null) {
            fristShow = false;
            holder = (CommenGalleryHelper.ViewHolder) itemView.getTag();
        } else {
            fristShow = true;
            holder = new CommenGalleryHelper.ViewHolder();
            holder.displayImage = (ImageView) itemView.findViewById(R.id.picture_view);
            holder.progressBar = (RoundProgressBarWidthNumber) itemView.findViewById(R.id.loading);
            itemView.setTag(holder);
        }

        boolean isDownLoaded = FileUtils.isFileExist(param.getFilePath());

        if (isDownLoaded) {

            ImageLoader.getInstance().displayImage("file://" + param.getFilePath(), holder.displayImage, chatOptions);

        } else {

            // The thumbnail is loaded only for a view with no tag yet, so rebinding a recycled
            // view does not show the thumbnail again.
            if (fristShow) {

                // Reports the param's width and height instead of the view's measured size, so the
                // thumbnail is decoded at those dimensions.
                ImageAware ia = new ImageViewAware(holder.displayImage) {
                    @Override
                    public int getWidth() {

                        return param.getWidth();

                    }

                    @Override
                    public int getHeight() {

                        return param.getHeight();

                    }
                };

                ImageLoader.getInstance().displayImage(param.getThumbUrl(), ia);
            }

            // With no full URL, only the thumbnail, if any, is shown and the progress bar is left
            // untouched.
            if (!TextUtils.isEmpty(param.getUrl())) {

                ImageLoader.getInstance().displayImage(param.getUrl(), holder.displayImage, chatOptions, new SimpleImageLoadingListener() {

                    @Override
                    public void onLoadingStarted(String imageUri, View view) {

                        holder.progressBar.setVisibility(View.VISIBLE);

                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {


                        holder.progressBar.setVisibility(View.GONE);


                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                        holder.progressBar.setVisibility(View.GONE);

                    }
                }, new ImageLoadingProgressListener() {
                    @Override
                    public void onProgressUpdate(String imageUri, View view, int current, int total) {
                        // Converts bytes to a percentage: 512 of 2048 gives 25.
                        holder.progressBar.setProgress(Math.round(100.0f * current / total));
                    }
                });

            }

        }


    }


}
