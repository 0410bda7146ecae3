/*
 * Parses a JSON object into a ProfileModle, creating a fresh Gson on each call.
 */
package cn.com.belterix.clover.album.api.builder;

import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.model.ProfileModle;

import com.google.gson.Gson;

public class ProfileBuilder extends JsonBuilder<ProfileModle> {
    @Override
    public ProfileModle build(String jsonString)
            throws AlbumConnectException {
        Gson gson = new Gson();
        // Parse errors are dropped, and the method falls through to a causeless
        // AlbumConnectException.
        try {
            return gson.fromJson(jsonString, ProfileModle.class);
        } catch (Exception e) {
        }
        throw new AlbumConnectException();
    }
}
