/*
 * An eagerly created singleton holding a single string. addCache overwrites it, so only the latest
 * opened conversation is remembered.
 */
package cn.com.belterix.clover.common;

/**
 * Remembers the conversation the user has open (a group id, else the friend's JID), so that its
 * messages raise no notification. "" means none is open.
 */
public class MessageCache {

    private static final MessageCache instance = new MessageCache();

    /**
     * Marked volatile so that a value set on one thread is seen at once by the others.
     */
    private volatile String cache;

    private MessageCache() {
    }

    public static MessageCache getInstance() {
        return instance;
    }

    public void addCache(String conversationId) {
        cache = conversationId;
    }

    /**
     * The open conversation; null before any was set, "" after it was closed.
     */
    public String getCache() {
        return cache;
    }
}
