/*
 * Parses a JSON array into a list of LikeUser, creating a fresh Gson on each call.
 */
package cn.com.belterix.clover.album.api.builder;

import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.entity.LikeUser;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public class UserBuilder extends JsonBuilder<List<LikeUser>> {
    @Override
    public List<LikeUser> build(String jsonString) throws AlbumConnectException {
        Gson gson = new Gson();
        // The TypeToken keeps the element type, so the list holds LikeUser objects. Any failure is
        // turned into a causeless AlbumConnectException.
        try {
            return gson.fromJson(jsonString, new TypeToken<List<LikeUser>>() {
            }.getType());
        } catch (Exception e) {
        }
        throw new AlbumConnectException();
    }
}
