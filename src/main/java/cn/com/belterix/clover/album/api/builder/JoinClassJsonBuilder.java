/*
 * Parses a JSON array into a list of JoinClassModel with a Gson instance that the builder keeps
 * across calls.
 */
package cn.com.belterix.clover.album.api.builder;

import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.model.JoinClassModel;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public class JoinClassJsonBuilder extends JsonBuilder<List<JoinClassModel>>{

	Gson gson;
	
	public JoinClassJsonBuilder(){
		gson = new Gson();
	}
	
	@Override
	public List<JoinClassModel> build(String jsonString)
			throws AlbumConnectException {
		// The TypeToken keeps the element type, so Gson builds JoinClassModel items. Any exception
		// is replaced by a causeless AlbumConnectException.
		try {
			return gson.fromJson(jsonString, 
					new TypeToken<List<JoinClassModel>>() {}.getType());
		} catch (Exception e) {
		}
		throw new AlbumConnectException();
	}

}
