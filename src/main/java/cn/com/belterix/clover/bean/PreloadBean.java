/*
 * Parsed from the text preLoadConfig returns. A part whose key is absent from the reply stays
 * null, so each getter's result needs a null check, as does noticeCenterMap's message.
 */
package cn.com.belterix.clover.bean;

import cn.com.belterix.clover.entity.Advertisement;
import cn.com.belterix.clover.model.NativeSetting;

import java.util.List;

/**
 * Reply of the preload call: the notification switches (noticeConfig), the newest unread
 * message of the app notice centre (noticeCenterMap.message) and the advertisements (adsList).
 */
public class PreloadBean {

    private boolean success;
    private NativeSetting noticeConfig;
    private NoticeCenterMap noticeCenterMap;
    private List<Advertisement> adsList;

    public boolean isSuccess() {
        return success;
    }

    public NativeSetting getNoticeConfig() {
        return noticeConfig;
    }

    public NoticeCenterMap getNoticeCenterMap() {
        return noticeCenterMap;
    }

    public List<Advertisement> getAdsList() {
        return adsList;
    }

    /**
     * The notice centre part of the reply.
     */
    public static class NoticeCenterMap {

        /**
         * Null when the notice-centre part of the reply carries no message.
         */
        private AppMsg message;

        public AppMsg getMessage() {
            return message;
        }
    }
}
