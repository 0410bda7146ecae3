/*
 * A process-wide singleton that queries the media store and groups every existing picture or video
 * file into folders. init must run before the first query so a ContentResolver is available.
 * Pictures and videos are cached apart, so each kind is queried once until refresh is asked for.
 */
package com.elrazo.multiselectalbum;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.lidroid.xutils.util.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the device's pictures (or videos) from the media store and groups them by folder.
 */
public class AlbumHelper {

	/** Intent action of the album screens that pick videos instead of pictures. */
	private static final String ACTION_SHOW_VIDEO = "show_video";

	/**
	 * Created lazily under the class lock in getHelper, so every caller shares the same resolver
	 * and caches.
	 */
	private static AlbumHelper instance;

	/**
	 * Null until init runs. If a query is made before that, it throws a NullPointerException
	 * inside buildBuckets, which is caught and logged, and the result is an empty list.
	 */
	private ContentResolver contentResolver;

	/**
	 * Picture folders from the last picture query; null until the first one.
	 */
	private List<ImageBucket> imageBuckets;

	/**
	 * Video folders, cached apart so loading one kind never replaces the other kind's list.
	 */
	private List<ImageBucket> videoBuckets;

	private AlbumHelper() {
	}

	public static synchronized AlbumHelper getHelper() {
		if (instance == null) {
			instance = new AlbumHelper();
		}
		return instance;
	}

	/**
	 * Calling init more than once keeps the first Context's resolver, so later calls have no
	 * effect.
	 */
	public void init(Context context) {
		if (contentResolver == null) {
			contentResolver = context.getContentResolver();
		}
	}

	/**
	 * The folders with their items, newest item first in each folder. The result of an earlier call
	 * is reused unless refresh is true.
	 *
	 * @param action "show_video" for videos, anything else (or null) for pictures
	 */
	public List<ImageBucket> getImagesBucketList(boolean refresh, String action) {
		// Only the exact string "show_video" selects videos, and equals on the constant also
		// handles a null action.
		boolean video = ACTION_SHOW_VIDEO.equals(action);
		List<ImageBucket> cached = video ? videoBuckets : imageBuckets;
		// A cached empty list counts as loaded, so a device with no pictures is not queried again
		// unless refresh is true.
		if (refresh || cached == null) {
			cached = video ? buildBuckets(MediaStore.Video.Media.EXTERNAL_CONTENT_URI)
					: buildBuckets(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			// Only the cache of the kind just built is replaced; the other kind keeps its earlier
			// result.
			if (video) {
				videoBuckets = cached;
			} else {
				imageBuckets = cached;
			}
		}
		return cached;
	}

	private List<ImageBucket> buildBuckets(Uri uri) {
		// LinkedHashMap keeps the order in which folders are first met; since the rows arrive
		// newest first, folders end up ordered by their newest item.
		Map<String, ImageBucket> buckets = new LinkedHashMap<String, ImageBucket>();
		String[] columns = { MediaStore.MediaColumns.DATA,
				MediaStore.Images.ImageColumns.BUCKET_ID, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
				MediaStore.MediaColumns.DATE_MODIFIED };
		Cursor cursor = null;
		try {
			// The rows are sorted by DATE_MODIFIED descending, so within each folder imageList is
			// built newest first, and item 0 is the one ImageBucketAdapter shows as cover.
			cursor = contentResolver.query(uri, columns, null, null,
					MediaStore.MediaColumns.DATE_MODIFIED + " DESC");
			if (cursor != null) {
				while (cursor.moveToNext()) {
					String path = cursor.getString(0);
					// Entries whose file is gone are left out.
					if (path == null || !new File(path).exists()) {
						continue;
					}
					// Folders are keyed by the bucket id, not the display name, so two folders
					// sharing a name stay separate.
					String bucketId = cursor.getString(1);
					ImageBucket bucket = buckets.get(bucketId);
					if (bucket == null) {
						bucket = new ImageBucket();
						// The folder name is taken from the first row met for that bucket.
						bucket.bucketName = cursor.getString(2);
						bucket.imageList = new ArrayList<ImageItem>();
						buckets.put(bucketId, bucket);
					}
					ImageItem item = new ImageItem();
					item.imagePath = path;
					// DATE_MODIFIED is read as a long in the media store's own units and is not
					// converted.
					item.modifyDate = Long.valueOf(cursor.getLong(3));
					bucket.imageList.add(item);
					// count ends up equal to imageList.size(), counting only files that still
					// exist.
					bucket.count++;
				}
			}
		} catch (Exception e) {
			// Any failure while reading is logged and swallowed, so the caller gets the folders
			// read so far, or an empty list.
			LogUtils.e("media store could not be read", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		// Returns a new list copied from the map values, so changing it does not touch the map.
		return new ArrayList<ImageBucket>(buckets.values());
	}
}
