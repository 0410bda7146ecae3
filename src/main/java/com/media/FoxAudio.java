/*
 * Subclass of FoxMedia that adds no state; only its type sets it apart.
 */
package com.media;

/**
 * A voice recording on the server (tweet or homework voice); downloaded before it is played.
 */
public class FoxAudio extends FoxMedia {

	private static final long serialVersionUID = 1L;
}
