/*
 * Generic over the same item type as the player, so onVoiceStop hands back the bound item;
 * onVoiceStart and onVoicePrepare return a boolean, and the other callbacks return nothing.
 */
package cn.com.belterix.clover.media;

/**
 * Told by a FleafMediaPlayer what happens to the source it plays.
 */
public interface MediaplayerListener<T> {

    /** The source could not be played (no file, or it cannot be read or fetched). */
    void onVoiceStreamError();

    /** Playing of the item stopped (ended, stopped, or another item was bound). */
    void onVoiceStop(T item);

    /** Playing starts. */
    boolean onVoiceStart();

    /** @param seconds the position reached */
    void onVoiceProgress(int seconds);

    /** The source is being fetched before it can play. */
    boolean onVoicePrepare();

    void onVoicePause();

    void onVoiceChanged();
}
