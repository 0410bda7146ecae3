/*
 * Generic over the item type T, which must match the MediaplayerListener<T> given to setListener,
 * so callbacks such as onVoiceStop receive the same kind of item that was bound.
 */
package cn.com.belterix.clover.media;

/**
 * A player of audio sources (tweet voices): bind a source, then play, pause, seek or stop it; the
 * listener hears what happens.
 */
public interface FleafMediaPlayer<T> {

    void play();

    boolean isPlaying();

    void stop();

    void pause();

    void next();

    void prev();

    void setListener(MediaplayerListener<T> mediaplayerListener);

    /**
     * @param time milliseconds to skip ahead
     */
    void forward(int time);

    /**
     * @param time milliseconds to skip back
     */
    void rewind(int time);

    void bindAudioSource(T item);

    T getBindedAudioSource();
}
