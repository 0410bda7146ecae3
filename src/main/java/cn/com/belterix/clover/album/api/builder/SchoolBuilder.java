/*
 * Parses a JSON array into a list of SchoolBean, creating a fresh Gson on each call.
 */
package cn.com.belterix.clover.album.api.builder;

import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.entity.SchoolBean;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public class SchoolBuilder extends JsonBuilder<List<SchoolBean>>{

	@Override
	public List<SchoolBean> build(String jsonString) throws AlbumConnectException {
		Gson gson = new Gson();
		// The TypeToken keeps the list's element type for Gson. Any parse exception is replaced by
		// a causeless AlbumConnectException.
		try {
			return gson.fromJson(jsonString, new TypeToken<List<SchoolBean>>() {}.getType());
		} catch (Exception e) {
		}
		throw new AlbumConnectException();
	}

}
