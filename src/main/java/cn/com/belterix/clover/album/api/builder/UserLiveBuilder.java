/*
 * Parses a JSON object into a UserLive, creating a fresh Gson on each call.
 */
package cn.com.belterix.clover.album.api.builder;

import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.entity.UserLive;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

public class UserLiveBuilder extends JsonBuilder<UserLive> {

	@Override
	public UserLive build(String jsonString) throws AlbumConnectException {
		Gson gson = new Gson();
		// The TypeToken here works like UserLive.class. Any failure becomes a causeless
		// AlbumConnectException.
		try {
			return gson.fromJson(jsonString, new TypeToken<UserLive>() {}.getType());
		} catch (Exception e) {
		}
		throw new AlbumConnectException();
	}

}
