/*
 * Subclasses turn one reply text into T using the shared Gson instance, and build may signal
 * unreadable input as AlbumConnectException.
 */
package cn.com.belterix.clover.album.api.builder;

import cn.com.belterix.clover.album.AlbumConnectException;

import com.google.gson.Gson;

/**
 * Base of the parsers that turn a JSON reply of the album-layer APIs into a model.
 */
public abstract class JsonBuilder<T> {

    protected Gson gson = new Gson();

    public abstract T build(String jsonString) throws AlbumConnectException;
}
