/*
 * Parses a JSON object into a Result, creating a fresh Gson on each call.
 */
package cn.com.belterix.clover.album.api.builder;

import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.entity.Result;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

public class ResultBuilder extends JsonBuilder<Result>{

	@Override
	public Result build(String jsonString)
			throws AlbumConnectException {
		Gson gson = new Gson();
		// The TypeToken here works like Result.class. Any failure becomes a causeless
		// AlbumConnectException.
		try {
			return gson.fromJson(jsonString, new TypeToken<Result>() {}.getType());
		} catch (Exception e) {
		}
		throw new AlbumConnectException();
	}

}
