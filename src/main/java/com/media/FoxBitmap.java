/*
 * FoxMedia plus a pixel width and height, both 0 until their setters are called.
 */
package com.media;

/**
 * A picture on the server (tweet picture, avatar) or picked from the device (uri = its path).
 */
public class FoxBitmap extends FoxMedia {

	private static final long serialVersionUID = 1L;

	/** Picture size in pixels, when the server gives it (0 otherwise). */
	private int width;
	private int height;

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}
}
