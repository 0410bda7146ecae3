/*
 * Parses a JSON object into a JoinSchoolResult, creating a fresh Gson on each call.
 */
package cn.com.belterix.clover.album.api.builder;

import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.entity.JoinSchoolResult;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

public class JoinSchoolResultBuilder extends JsonBuilder<JoinSchoolResult> {
    @Override
    public JoinSchoolResult build(String jsonString)
            throws AlbumConnectException {
        Gson gson = new Gson();
        // The TypeToken wraps a non-generic type, so it resolves the same as the class literal.
        // Parse errors are swallowed and replaced by a causeless AlbumConnectException.
        try {
            return gson.fromJson(jsonString,
                    new TypeToken<JoinSchoolResult>() {
                    }.getType());
        } catch (Exception e) {
        }
        throw new AlbumConnectException();
    }
}
