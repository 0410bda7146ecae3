/*
 * A single callback: true asks the host to show the header, false asks it to hide it.
 */
package cn.com.belterix.clover.utils;

/**
 * Lets a page ask its host screen to show or hide the shared header.
 */
public interface DisplayHeaderViewListener {

	void display(boolean isDisplay);
}
