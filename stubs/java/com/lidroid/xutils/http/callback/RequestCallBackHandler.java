/*
 * Stand-in for xUtils' RequestCallBackHandler (not served by any registry): the progress callback
 * an upload reports to. SendMessageTask implements it; ClassRoomApi and ChatMessageServiceImpl take
 * it as a parameter.
 */
package com.lidroid.xutils.http.callback;

public interface RequestCallBackHandler {

    /**
     * @return false to ask the uploader to stop
     */
    boolean updateProgress(long total, long current, boolean forceUpdateUI);
}
