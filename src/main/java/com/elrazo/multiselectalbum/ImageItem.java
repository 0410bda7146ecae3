/*
 * Serializable holder of one media file's path, modification time and selection flag; since
 * toString returns only the path, printing a list of items prints their paths.
 */
package com.elrazo.multiselectalbum;

import java.io.Serializable;

/**
 * One picture or video of the device's media store, with its selection state in the picker.
 */
public class ImageItem implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Full path of the file. */
	public String imagePath;

	/** Last modification time, in seconds since the epoch. */
	public Long modifyDate;

	public boolean isSelected = false;

	/**
	 * The path, so that a list of selected items reads as a list of paths.
	 */
	@Override
	public String toString() {
		return imagePath;
	}
}
