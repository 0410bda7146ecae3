/*
 * Parses a JSON array into a list of AlbumModel using one Gson instance, created in the
 * constructor and reused on every call.
 */
package cn.com.belterix.clover.album.api.builder;

import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.model.AlbumModel;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public class AlbumJsonBuilder extends JsonBuilder<List<AlbumModel>> {
    Gson gson;

    public AlbumJsonBuilder() {
        gson = new Gson();
    }

    @Override
    public List<AlbumModel> build(String jsonString)
            throws AlbumConnectException {
        // Any parse failure is discarded and the method ends in a causeless AlbumConnectException,
        // so callers cannot tell malformed JSON from other errors.
        try {
            return gson.fromJson(jsonString,
                    new TypeToken<List<AlbumModel>>() {
                    }.getType());
        } catch (Exception e) {
        }
        throw new AlbumConnectException();
    }

}
