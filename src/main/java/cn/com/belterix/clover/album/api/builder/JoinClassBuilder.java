/*
 * Parses a JSON object into a JoinClassResult, creating a fresh Gson on each call.
 */
package cn.com.belterix.clover.album.api.builder;

import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.entity.JoinClassResult;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

public class JoinClassBuilder extends JsonBuilder<JoinClassResult> {

    @Override
    public JoinClassResult build(String jsonString)
            throws AlbumConnectException {
        Gson gson = new Gson();
        try {
            // The TypeToken here wraps a non-generic type, so it resolves the same as
            // JoinClassResult.class. A failure ends in a causeless AlbumConnectException.
            return gson.fromJson(jsonString, 
                    new TypeToken<JoinClassResult>() {
                    }.getType());
        } catch (Exception e) {
        }
        throw new AlbumConnectException();
    }

}
