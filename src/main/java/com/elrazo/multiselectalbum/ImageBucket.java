/*
 * Holds one folder as plain public fields that AlbumHelper fills and the adapters read, with no
 * behaviour of its own.
 */
package com.elrazo.multiselectalbum;

import java.util.List;

/**
 * One folder (media-store bucket) of pictures or videos, and how many of them are selected.
 */
public class ImageBucket {

	/**
	 * AlbumHelper raises this once per existing file, so it equals imageList.size().
	 */
	public int count = 0;

	public String bucketName;

	/** Newest first; an ArrayList, as it is passed on in intents. */
	public List<ImageItem> imageList;

	/**
	 * Starts at 0 and is not changed anywhere in the code here.
	 */
	public int selectedCount = 0;
}
