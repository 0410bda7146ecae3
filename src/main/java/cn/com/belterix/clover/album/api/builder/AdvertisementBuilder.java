/*
 * Parses a JSON array into a list of Advertisement through a Gson TypeToken.
 */
package cn.com.belterix.clover.album.api.builder;

import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.entity.Advertisement;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public class AdvertisementBuilder extends JsonBuilder<List<Advertisement>> {
	
	@Override
	public List<Advertisement> build(String jsonString)
			throws AlbumConnectException {
		// Any parse error is swallowed and replaced by an AlbumConnectException with no cause
		// attached.
		Gson gson = new Gson();
		try {
			return gson.fromJson(jsonString, new TypeToken<List<Advertisement>>() {}.getType());
		} catch (Exception e) {
		}
		throw new AlbumConnectException();
	}

}
