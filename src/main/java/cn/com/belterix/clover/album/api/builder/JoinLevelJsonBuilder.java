/*
 * Parses a JSON array into a list of JoinLevelModel with a Gson instance that the builder keeps
 * across calls.
 */
package cn.com.belterix.clover.album.api.builder;

import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.model.JoinLevelModel;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public class JoinLevelJsonBuilder extends JsonBuilder<List<JoinLevelModel>>{

	Gson gson;
	
	public JoinLevelJsonBuilder(){
		gson = new Gson();
	}
	
	@Override
	public List<JoinLevelModel> build(String jsonString)
			throws AlbumConnectException {
		// The TypeToken keeps the element type, so Gson builds JoinLevelModel items. Any exception
		// is replaced by a causeless AlbumConnectException.
		try {
			return gson.fromJson(jsonString, new TypeToken<List<JoinLevelModel>>() {}.getType());
		} catch (Exception e) {
		}
		throw new AlbumConnectException();
	}

}
