/*
 * Lets any item hand the player its FoxAudio clip through a single getter.
 */
package cn.com.belterix.clover.media;

import com.media.FoxAudio;

/**
 * Something the media player can play: it hands out its audio clip.
 */
public interface MediaSource {

    FoxAudio getAudioSource();
}
