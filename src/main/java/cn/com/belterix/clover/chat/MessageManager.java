/*
 * Generic over the message type; MessageManagerImpl uses XmppMsg. Senders call sendMessage, and
 * the upload worker takes from getSendMsgQueue and reports through the notifyObservers overloads.
 * Observers listen through registerObserver.
 */
package cn.com.belterix.clover.chat;

import cn.com.belterix.clover.utils.upload.OperatingStatus;

import java.util.concurrent.BlockingQueue;

/**
 * The way out for chat messages: text goes straight out over XMPP, a message with an attachment
 * (or a share to a group album or file area) waits in the send queue for SendMessageTask to
 * upload it first. Observers hear how each outgoing message fares and which messages arrive; they
 * are called on background threads.
 */
public interface MessageManager<T> {

    /**
     * Stores the message as the current user's and sends it.
     */
    void sendMessage(T message);

    /**
     * The messages waiting for their upload (taken by SendMessageTask).
     */
    BlockingQueue<T> getSendMsgQueue();

    /**
     * MessageManagerImpl treats this as the three-argument form with a progress of 0.
     */
    void notifyObservers(OperatingStatus status, T message);

    /**
     * @param progress upload progress in percent (RUNNING)
     */
    void notifyObservers(OperatingStatus status, T message, int progress);

    /**
     * Tells the observers a message arrived (it is stored already).
     */
    void notifyMessageReceived(T message);

    /**
     * In MessageManagerImpl, registering the same observer twice has no extra effect.
     */
    void registerObserver(MessageObserver<T> observer);

    void deregisterObserver(MessageObserver<T> observer);

    /**
     * Listener for both the outgoing status changes and the arriving messages of one manager.
     */
    interface MessageObserver<T> {

        /**
         * PENDING: queued for its upload; RUNNING: uploading (progress in percent); FINISHED:
         * done, sent unless its send status is MsgSendStatus.FAIL; ERRED: failed.
         */
        void onMessageStatusChanged(OperatingStatus status, T message, int progress);

        void onMessageReceived(T message);
    }
}
