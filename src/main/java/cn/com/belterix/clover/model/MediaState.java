/*
 * The four play states a tweet's voice clip can be in.
 */
package cn.com.belterix.clover.model;

/**
 * Play state of a tweet's voice clip.
 */
public enum MediaState {
    STOP, LOADING, PLAYING, PAUSE
}
