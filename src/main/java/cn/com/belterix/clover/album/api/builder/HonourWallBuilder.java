/*
 * Parses a JSON object into a HonourWallModle, creating a fresh Gson on each call.
 */
package cn.com.belterix.clover.album.api.builder;

import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.model.HonourWallModle;

import com.google.gson.Gson;

public class HonourWallBuilder extends JsonBuilder<HonourWallModle> {
    @Override
    public HonourWallModle build(String jsonString)
            throws AlbumConnectException {
        Gson gson = new Gson();
        // Parse errors are dropped, and the method falls through to a causeless
        // AlbumConnectException.
        try {
            return gson.fromJson(jsonString, HonourWallModle.class);
        } catch (Exception e) {
        }
        throw new AlbumConnectException();
    }
}
