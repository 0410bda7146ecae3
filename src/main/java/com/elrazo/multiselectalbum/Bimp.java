/*
 * Process-wide static state shared by the picker screens, with no locking, so it is meant to be
 * touched from one thread. bmp is filled from drr in order, and max marks how far it has got, so
 * drr, bmp and max must change together; clearRecords resets them all. revitionImageSize does the
 * decoding that fills bmp.
 */
package com.elrazo.multiselectalbum;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shared state of the picture picker: the paths picked in the album (drr), the bitmaps made from
 * them so far (bmp, index-aligned with drr up to max), the JPEG copies written for upload
 * (pubPicPaths, with records mapping an original's base name to its copy's name) and the picked
 * videos.
 */
public class Bimp {

	/** Longest side, in pixels, of the bitmaps decoded for the picked pictures. */
	private static final int MAX_SIDE = 1000;

	/** Index in drr of the next path to turn into a bitmap. */
	public static int max = 0;

	/**
	 * Bitmap i was decoded from drr.get(i); entries are added in drr order up to max.
	 */
	public static List<Bitmap> bmp = new ArrayList<Bitmap>();

	/** Paths of the picked pictures, at most 9. */
	public static List<String> drr = new ArrayList<String>();

	/** Paths of the JPEG copies written for upload. */
	public static List<String> pubPicPaths = new ArrayList<String>();

	/** Base name of an original picture to the base name of its JPEG copy. */
	public static Map<String, String> records = new HashMap<String, String>();

	/** The picked videos, at most 9. */
	public static List<ImageItem> videoItems = new ArrayList<ImageItem>();

	/**
	 * Decodes the picture at path scaled down by a power of two until its longer side is at most
	 * MAX_SIDE pixels. Returns null when the file is not a picture that can be decoded.
	 *
	 * @throws IOException when the file cannot be read
	 */
	public static Bitmap revitionImageSize(String path) throws IOException {
		// The first pass sets inJustDecodeBounds, so it reads only the size into outWidth and
		// outHeight and allocates no pixels.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		InputStream in = new BufferedInputStream(new FileInputStream(new File(path)));
		try {
			BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
		// Example: a 3000x2000 picture needs sample 4. At 2 the width is 1500, still over 1000; at
		// 4 it is 750x500. A file that cannot be decoded leaves outWidth at -1, so the loop stops
		// at sample 1.
		int sample = 1;
		while ((options.outWidth / sample) > MAX_SIDE || (options.outHeight / sample) > MAX_SIDE) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		// BitmapFactory uses inSampleSize as a power of two, which is why the loop only ever
		// doubles it.
		options.inSampleSize = sample;
		in = new BufferedInputStream(new FileInputStream(new File(path)));
		try {
			return BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
	}

	/**
	 * Asks the media scanner to add the file at path, so gallery apps show it.
	 */
	public static void scanPhoto(Context context, String path) {
		// The broadcast asks the scanner to index this one file; scanning happens later, so the
		// file may not appear in media queries right away.
		Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		intent.setData(Uri.fromFile(new File(path)));
		context.sendBroadcast(intent);
	}

	/**
	 * Forgets every picked picture, its bitmap and its copy, so a new pick starts from nothing (used
	 * when only one picture may be picked).
	 */
	public static void clearRecords() {
		// bmp and max are reset together with drr so the index stays aligned; videoItems is not
		// touched.
		drr.clear();
		bmp.clear();
		max = 0;
		pubPicPaths.clear();
		records.clear();
	}
}
